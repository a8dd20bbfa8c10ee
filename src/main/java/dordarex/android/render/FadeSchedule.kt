package dordarex.android.render

import dordarex.protocol.CompositionLayout
import dordarex.protocol.PlacedSegment
import dordarex.protocol.roundHalfAwayFromZero

/**
 * Converts the [CompositionLayout.rampRanges] seam math into per-clip fade
 * timestamps.
 */
internal object FadeSchedule {

    /**
     * For each segment, the ramps that lie within it, with times relative to
     * the segment start and converted from seconds to microseconds.
     *
     * [EPSILON] tolerates floating-point error at the segment edges.
     */
    fun fades(segments: List<PlacedSegment>): List<List<Fade>> {
        val ramps = CompositionLayout.rampRanges(segments)
        // The result is index-aligned with segments, and a segment with no ramps gets an empty
        // list.
        return segments.map { segment ->
            ramps
                .filter {
                    // A ramp is kept only if it fits wholly inside the segment. One crossing a
                    // segment edge is dropped, and EPSILON is one microsecond.
                    it.start >= segment.start - EPSILON && it.end <= segment.end + EPSILON
                }
                .map {
                    Fade(
                        positionUs = us(it.start - segment.start),
                        durationUs = us(it.end - it.start),
                        fadeIn = it.fadeIn,
                    )
                }
        }
    }

    /**
     * For example, 0.25 s becomes 250000 µs.
     */
    private fun us(seconds: Double): Long = (seconds * 1_000_000).roundHalfAwayFromZero().toLong()

    private const val EPSILON = 1e-6
}
