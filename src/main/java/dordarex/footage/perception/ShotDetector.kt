package dordarex.footage.perception

import dordarex.protocol.roundHalfAwayFromZero

/**
 * Shot-boundary math for the footage importer.
 *
 * - Frames are compared through a per-frame 3-D color histogram (16×4×4 quantized
 *   HSV = 256 bins).
 * - A cut is declared where the chi-square distance between consecutive frame
 *   histograms reaches a threshold; cuts closer than the minimum shot duration
 *   (to the previous cut or to the end) are skipped, and the total count is
 *   capped by repeatedly absorbing the shortest shot into a neighbor.
 */
object ShotDetector {
    /**
     * samplesPerSecond drives both sampleTimes and sampleIndex; the default 2.0 gives a 0.5 s
     * sample interval.
     */
    data class Settings(
        val samplesPerSecond: Double = 2.0,   // histogram sample rate
        val decodeWidth: Int = 160,           // frames are decoded small
        val cutThreshold: Double = 0.35,      // chi-square; ≥ ⇒ hard cut
        val minimumShotSeconds: Double = 1.0, // cuts closer than this are skipped
        val maximumShots: Int = 40,           // total-shot cap for huge videos
    )

    /** A shot as a half-open seconds range. */
    data class Range(val start: Double, val end: Double) {
        val duration: Double get() = end - start
    }

    /**
     * Shot boundaries from per-sample-interval [distances]; the distance at
     * index `i` is placed at time `(i + 1) * sampleInterval`.
     */
    fun boundaries(
        distances: List<Double>,
        sampleInterval: Double,
        duration: Double,
        settings: Settings = Settings(),
    ): List<Range> {
        // 1. Hard-cut candidates, debounced by the minimum shot length.
        val cuts = mutableListOf<Double>()
        // Starting at 0 also keeps the first cut at least minimumShotSeconds after the file start.
        var lastCut = 0.0
        distances.forEachIndexed { i, distance ->
            val time = (i + 1) * sampleInterval
            if (distance < settings.cutThreshold) return@forEachIndexed
            // With 0.5 s samples and the 1.0 s minimum, candidates at 1.0 and 1.5 keep only 1.0.
            if (time - lastCut < settings.minimumShotSeconds) return@forEachIndexed
            // Keeps the final shot at least the minimum long, so no cut lands in the last
            // minimumShotSeconds.
            if (duration - time < settings.minimumShotSeconds) return@forEachIndexed
            cuts.add(time)
            lastCut = time
        }

        // 2. Boundaries → ranges.
        val bounds = (listOf(0.0) + cuts + listOf(duration))
        // With no cuts this yields one range over 0…duration; the ranges always tile that span
        // with no gaps.
        val ranges = bounds.zipWithNext().map { (start, end) -> Range(start, end) }.toMutableList()

        // 3. Cap the total: repeatedly erase the shortest shot (merging it into
        //    its shorter neighbor, the previous one on a tie) until within budget.
        while (ranges.size > settings.maximumShots) {
            // minByOrNull returns the first minimum, so among equally short shots the earliest is
            // merged first.
            val shortest = ranges.indices.minByOrNull { ranges[it].duration } ?: break
            when {
                // The first and last shots have only one neighbor and merge into it.
                shortest == 0 -> ranges[1] = ranges[1].copy(start = ranges[0].start)
                shortest == ranges.size - 1 ->
                    ranges[ranges.size - 2] = ranges[ranges.size - 2].copy(end = ranges[shortest].end)
                ranges[shortest - 1].duration <= ranges[shortest + 1].duration ->
                    ranges[shortest - 1] = ranges[shortest - 1].copy(end = ranges[shortest].end)
                else ->
                    ranges[shortest + 1] = ranges[shortest + 1].copy(start = ranges[shortest].start)
            }
            // The neighbor is extended before removal so the ranges still tile 0…duration.
            ranges.removeAt(shortest)
        }
        return ranges
    }

    // ---- Histograms ----

    /** 16×4×4 HSV histogram of an ARGB pixel buffer, L1-normalized (Σ bins = 1). */
    fun histogram(argb: IntArray): FloatArray {
        val bins = FloatArray(256)
        // An empty buffer yields an all-zero histogram instead of dividing by zero.
        if (argb.isEmpty()) return bins
        for (pixel in argb) {
            // The alpha byte is ignored.
            val r = ((pixel shr 16) and 0xFF) / 255f
            val g = ((pixel shr 8) and 0xFF) / 255f
            val b = (pixel and 0xFF) / 255f
            val max = maxOf(r, g, b)
            val min = minOf(r, g, b)
            val value = max
            val saturation = if (max > 0f) (max - min) / max else 0f
            var hue = 0f
            val delta = max - min
            if (delta > 0f) {
                hue = when (max) {
                    r -> ((g - b) / delta) / 6f
                    g -> ((b - r) / delta + 2f) / 6f
                    else -> ((r - g) / delta + 4f) / 6f
                }
                // Hue stays in 0…1 rather than degrees; pure blue gives (1 − 0 + 4) / 6 ≈ 0.833,
                // bin 13.
                if (hue < 0f) hue += 1f
            }
            // The clamps catch a component of exactly 1.0 (pure white: value 1 × 4 = 4 → 3),
            // keeping the index in 0…255.
            val h = minOf((hue * 16f).toInt(), 15)
            val s = minOf((saturation * 4f).toInt(), 3)
            val v = minOf((value * 4f).toInt(), 3)
            bins[(h * 4 + s) * 4 + v] += 1f
        }
        val total = argb.size.toFloat()
        for (i in bins.indices) bins[i] /= total
        return bins
    }

    /** Symmetric chi-square distance between two histograms, in 0…1. */
    fun chiSquare(a: FloatArray, b: FloatArray): Double {
        var distance = 0.0
        // Histograms of different sizes are compared over the shared prefix only.
        val count = minOf(a.size, b.size)
        for (i in 0 until count) {
            val x = a[i]
            val y = b[i]
            val sum = x + y
            // Bins empty in both inputs are skipped to avoid 0/0.
            if (sum > 0f) {
                val diff = x - y
                distance += (diff * diff / sum).toDouble()
            }
        }
        // For L1-normalized input the raw sum is at most 2 ([1,0] vs [0,1] gives 1 + 1); halving
        // maps it to 0…1 and the clamp covers unnormalized input.
        return minOf(distance / 2.0, 1.0)
    }

    /** Sample timestamps (seconds) over the file at the configured rate. */
    fun sampleTimes(duration: Double, settings: Settings = Settings()): List<Double> {
        val interval = 1.0 / settings.samplesPerSecond
        // The epsilon stops float error adding a sample at exact multiples: 3.0 s at 0.5 s gives 6
        // samples (0…2.5), not 7. Negative durations give none.
        val count = kotlin.math.ceil(duration / interval - 1e-9).toInt().coerceAtLeast(0)
        return (0 until count).map { it * interval }
    }

    /** Histogram-array index for a timestamp. */
    fun sampleIndex(time: Double, settings: Settings = Settings()): Int =
        roundHalfAwayFromZero(time * settings.samplesPerSecond).toInt()
}
