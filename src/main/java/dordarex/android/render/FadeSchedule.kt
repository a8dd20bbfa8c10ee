package dordarex.android.render

import dordarex.protocol.CompositionLayout
import dordarex.protocol.PlacedSegment
import dordarex.protocol.RampRange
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
    fun fades(segments: List<PlacedSegment>): List<List<Fade>> =
        fades(CompositionLayout.rampRanges(segments), segments.map { it.start to it.end })

    /**
     * The same for any timeline: [spans] holds each segment's (start, end) in seconds.
     */
    fun fades(ramps: List<RampRange>, spans: List<Pair<Double, Double>>): List<List<Fade>> {
        // The result is index-aligned with spans, and a segment with no ramps gets an empty
        // list.
        return spans.map { (start, end) ->
            ramps
                .filter {
                    // A ramp is kept only if it fits wholly inside the segment. One crossing a
                    // segment edge is dropped, and EPSILON is one microsecond.
                    it.start >= start - EPSILON && it.end <= end + EPSILON
                }
                .map {
                    Fade(
                        positionUs = us(it.start - start),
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
