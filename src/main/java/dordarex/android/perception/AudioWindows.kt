package dordarex.android.perception

import dordarex.protocol.SilenceDetector

/**
 * Splits a PCM track into transcribe-sized windows.
 *
 * At most [maxSeconds] per window, cut at the latest silence midpoint before each
 * chunk boundary, so words are not split in half.
 */
object AudioWindows {

    data class Window(val startSample: Int, val endSample: Int)

    fun split(
        totalSamples: Int,
        sampleRate: Int,
        silences: List<SilenceDetector.Region>,
        maxSeconds: Double = 30.0,
    ): List<Window> {
        val sr = sampleRate.toDouble()
        /**
         * For example, 30 s at 16000 Hz gives a chunk of 480000 samples; a track no longer than
         * that stays one window.
         */
        val chunk = (maxSeconds * sr).toInt()
        if (totalSamples <= chunk) return listOf(Window(0, totalSamples))

        /**
         * Midpoints at 0 or at or past the end are dropped, so a cut never yields an empty window.
         */
        val midpoints = silences
            .map { ((it.start + it.end) / 2.0 * sr).toInt() }
            .filter { it in 1 until totalSamples }
            .sorted()
        /**
         * A cut must come at least half a chunk after the window start. Only the final window may
         * be shorter.
         */
        val minWindow = chunk / 2

        val windows = ArrayList<Window>()
        var start = 0
        while (totalSamples - start > chunk) {
            val target = start + chunk
            // Latest silence midpoint inside the reachable band (greedy):
            // long enough since the last cut, not beyond the chunk limit.
            val cut = midpoints
                .filter { it >= start + minWindow && it <= target }
                .maxOrNull()
                ?: target
            // Each window starts where the previous one ended, so the windows cover the track with
            // no gaps.
            windows += Window(start, cut)
            start = cut
        }
        windows += Window(start, totalSamples)
        return windows
    }
}
