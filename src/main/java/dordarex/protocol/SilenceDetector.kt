package dordarex.protocol

import kotlin.math.max
import kotlin.math.min

/**
 * Finds silent stretches in a recording's waveform and turns them into pauses anchored to the
 * transcript's words.
 */
object SilenceDetector {
    data class Settings(
        /** RMS analysis frame, in seconds. */
        val frameSeconds: Double = 0.01,
        /** Shortest quiet stretch kept as a region, in seconds. */
        val minimumDuration: Double = 0.12,
        /** Multiplier applied to the 5th-percentile frame level to form the silence threshold. */
        val floorMultiplier: Float = 3f,
        /** The threshold never falls below this fraction of the loudest frame. */
        val peakFraction: Float = 0.02f,
    )

    /** A silent stretch of a recording, in seconds. */
    data class Region(val start: Double, val end: Double)

    fun detect(
        samples: FloatArray,
        sampleRate: Int,
        words: List<WordToken>,
        duration: Double,
        settings: Settings = Settings(),
    ): List<Pause> = pauses(silentRegions(samples, sampleRate, settings), words, duration)

    /**
     * RMS frames of [Settings.frameSeconds] over the whole file. A frame is silent when it is below the
     * larger of the 5th-percentile level times [Settings.floorMultiplier] and the peak times
     * [Settings.peakFraction].
     */
    fun silentRegions(
        samples: FloatArray,
        sampleRate: Int,
        settings: Settings = Settings(),
    ): List<Region> {
        /**
         * Each frame is at least one sample, so a zero sample rate cannot stall the loop. For
         * example, 44100 Hz at 0.01 s gives 441 samples.
         */
        val frame = max(1, (sampleRate * settings.frameSeconds).toInt())
        // Region times count whole frames of samples, which can be shorter than frameSeconds
        // (220 samples, not 220.5, at 22050 Hz).
        val timing = if (sampleRate > 0) settings.copy(frameSeconds = frame.toDouble() / sampleRate) else settings
        val energies = ArrayList<Float>(samples.size / frame + 1)
        var offset = 0
        /**
         * A trailing partial frame is dropped.
         */
        while (offset + frame <= samples.size) {
            var sum = 0f
            for (i in offset until offset + frame) sum += samples[i] * samples[i]
            energies.add(kotlin.math.sqrt(sum / frame))
            offset += frame
        }
        /**
         * Fewer samples than one frame give no regions.
         */
        val peak = energies.maxOrNull() ?: return emptyList()
        /**
         * All-zero audio gives no regions, since no frame can fall below a zero threshold.
         */
        if (peak <= 0f) return emptyList()
        /**
         * The index is always in range: 100 frames use the sixth-quietest, and fewer than 20
         * frames use the quietest.
         */
        val floor = energies.sorted()[(energies.size * 0.05).toInt()] * settings.floorMultiplier
        val threshold = maxOf(floor, peak * settings.peakFraction)

        val regions = ArrayList<Region>()
        var runStart: Int? = null
        energies.forEachIndexed { index, energy ->
            if (energy < threshold) {
                if (runStart == null) runStart = index
            } else {
                // The first loud frame closes a run, so region ends are exclusive.
                runStart?.let { append(timing, regions, it, index) }
                runStart = null
            }
        }
        /**
         * A run still open at the end closes at the end of the last full frame.
         */
        runStart?.let { append(timing, regions, it, energies.size) }
        return regions
    }

    private fun append(settings: Settings, regions: MutableList<Region>, startFrame: Int, endFrame: Int) {
        val start = startFrame * settings.frameSeconds
        val end = endFrame * settings.frameSeconds
        // Runs shorter than minimumDuration are discarded, not merged with neighbours.
        if (end - start >= settings.minimumDuration) regions.add(Region(start, end))
    }

    /**
     * Turn regions into pauses, each anchored to the word before it and clamped to [duration].
     */
    fun pauses(
        regions: List<Region>,
        words: List<WordToken>,
        duration: Double,
    ): List<Pause> {
        val result = ArrayList<Pause>(regions.size)
        for (region in regions) {
            // The last word starting at or before the region; if the region opens within
            // [leadingSilenceTolerance] of that word's start, anchor to the word before it instead.
            val afterWord = words.indexOfLast { it.start <= region.start }
            // This may give -1 when the word passed over is the first word.
            val start = if (afterWord >= 0 && region.start - words[afterWord].start <= leadingSilenceTolerance) {
                afterWord - 1
            } else {
                afterWord
            }
            var i = start
            while (i + 1 < words.size && words[i + 1].start < region.end &&
                coverage(words[i + 1], region) >= 0.6 &&
                words[i + 1].end - region.end <= trailingSoundTolerance
            ) {
                // Move the anchor over words the region covers at least 60% of and that end no more than
                // [trailingSoundTolerance] past it.
                i++
            }
            // An anchor of -1 places the pause before every word.
            result.add(
                Pause(
                    if (i >= 0) words[i].index else -1,
                    region.start,
                    minOf(region.end, duration),
                ),
            )
        }
        return result
    }

    /** Fraction of a word's length that a region overlaps; 1.0 for a word with no length. */
    internal fun coverage(word: WordToken, region: Region): Double {
        val length = word.end - word.start
        // This avoids dividing by zero.
        if (length <= 0) return 1.0
        val overlap = min(word.end, region.end) - max(word.start, region.start)
        // Disjoint spans give a negative overlap, which is clamped to zero.
        return maxOf(0.0, overlap) / length
    }

    /** How far past a region's end a word may run and still be covered by it, in seconds. */
    const val trailingSoundTolerance: Double = 0.08

    /** How close after a word's start a region may open and still pass over that word, in seconds. */
    const val leadingSilenceTolerance: Double = 0.10
}
