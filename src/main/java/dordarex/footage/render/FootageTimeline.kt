package dordarex.footage.render

import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.CompositionLayout
import dordarex.protocol.RampRange
import dordarex.protocol.roundHalfAwayFromZero

/**
 * Place resolved segments on the output timeline. Every footage segment follows
 * the title offset back-to-back, so starts/ends are cumulative durations.
 */
object FootageTimeline {
    /**
     * Cumulative placement of resolved ranges after an opening title card.
     * Zero-length and inverted ranges are skipped.
     */
    fun place(ranges: List<PlacedRange>, titleSeconds: Double): List<TimelineSegment> {
        // A non-positive title length means no offset.
        var cursor = if (titleSeconds > 0) titleSeconds else 0.0
        val segments = mutableListOf<TimelineSegment>()
        for (range in ranges) {
            // Skipped ranges leave the cursor unchanged, so no gap appears.
            if (range.end <= range.start) continue
            val start = cursor
            // Title 2.0 s with ranges of 3 s and 4 s gives [2, 5] and [5, 9].
            val end = start + range.duration
            segments += TimelineSegment(range = range, start = start, end = end)
            cursor = end
        }
        return segments
    }

    /** Total timeline length: end of the last segment (title alone when nothing placed). */
    fun total(segments: List<TimelineSegment>, titleSeconds: Double): Double =
        segments.lastOrNull()?.end ?: maxOf(0.0, titleSeconds)

    /**
     * Fade ramps for the timeline: 0.25 s inbound on the first segment, 0.5 s
     * outbound on the last, 0.05 s elsewhere, each capped at a quarter of the
     * segment. Computed on 1/600 s ticks; a ramp starting before the previous
     * ramp's end is skipped.
     */
    fun ramps(segments: List<TimelineSegment>): List<RampRange> {
        val ramps = mutableListOf<RampRange>()
        var lastEnd = 0L
        for ((index, segment) in segments.withIndex()) {
            // Integer ticks at 600 per second keep the overlap comparisons exact.
            val start = ticks(segment.start)
            val end = ticks(segment.end)
            val total = end - start
            if (total <= 0) continue
            // A single segment is both first and last: 0.25 s in, 0.5 s out.
            val inTarget = ticks(if (index == 0) CompositionLayout.filmFadeInSeconds else CompositionLayout.fadeSeconds)
            val outTarget = ticks(if (index == segments.size - 1) CompositionLayout.filmFadeOutSeconds else CompositionLayout.fadeSeconds)
            // A 0.4 s first segment is 240 ticks; the cap is 60, so the in-ramp is 0.1 s instead
            // of 0.25 s.
            val inTicks = minOf(inTarget, total / 4)
            val outTicks = minOf(outTarget, total / 4)
            // Segments shorter than 4 ticks get total / 4 = 0 and no ramps at all.
            if (inTicks <= 0 || outTicks <= 0) continue
            val inEnd = start + inTicks
            val outStart = end - outTicks
            // A ramp starting exactly at lastEnd is kept; one segment's two ramps never overlap
            // since each is at most a quarter.
            if (start >= lastEnd) {
                ramps += RampRange(
                    start = seconds(start), end = seconds(inEnd), fadeIn = true
                )
                lastEnd = inEnd
            }
            if (outStart >= lastEnd) {
                ramps += RampRange(
                    start = seconds(outStart), end = seconds(end), fadeIn = false
                )
                lastEnd = end
            }
        }
        return ramps
    }

    private fun ticks(seconds: Double): Long =
        roundHalfAwayFromZero(seconds * CompositionLayout.timescale).toLong()
    private fun seconds(ticks: Long): Double = ticks.toDouble() / CompositionLayout.timescale
}
