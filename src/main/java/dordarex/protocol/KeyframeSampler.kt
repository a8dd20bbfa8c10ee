package dordarex.protocol

/**
 * Pure, platform-free keyframe sampling.
 */
public object KeyframeSampler {

    /**
     * Keyframe timestamps for a **source** clip: N evenly spaced samples at the centre of each
     * 1/N window, rounded to tenths. A clip shorter than one second, or a non-positive count,
     * yields a single sample at 0.
     */
    public fun sampleTimes(duration: Double, count: Int = 10): List<Double> {
        if (duration < 1.0 || count <= 0) return listOf(0.0)
        val step = duration / count
        // Samples sit at window centres: duration 10 with count 10 gives step 1 and times 0.5, 1.5
        // … 9.5.
        return List(count) { i ->
            val t = (i + 0.5) * step
            roundHalfAwayFromZero(t * 10.0) / 10.0
        }
    }
}
