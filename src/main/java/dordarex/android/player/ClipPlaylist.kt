package dordarex.android.player

import dordarex.footage.render.MusicAutomation
import dordarex.footage.render.TimelineSegment
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.Layout
import dordarex.protocol.roundHalfAwayFromZero

/**
 * Translates the layout's segments into playable ranges.
 *
 * Every field is already a resolved value when it arrives: `ResolvedRange.start/end` are
 * seconds in the source file, and `compositionStart` is the clip's start on the composed
 * timeline.
 */
object ClipPlaylist {

    /**
     * Segment i is paired with sourceRanges[i], so sourceRanges must hold at least as many entries
     * as segments or the lookup throws.
     */
    fun build(layout: Layout): List<ClipItem> = buildList(layout.segments.count()) {
        layout.segments.forEachIndexed { index, segment ->
            val range = layout.sourceRanges[index]
            // Source positions become whole milliseconds: a range of 1.25 s to 3.5 s becomes 1250
            // to 3500.
            add(ClipItem(index, segment.clip.sourceID, range.start.ms(), range.end.ms(), segment.start))
        }
    }

    /**
     * The same trimmed ranges [build] produces, with a music level attached per clip:
     * low under speech, higher elsewhere.
     */
    fun fromTimeline(segments: List<TimelineSegment>): List<ClipItem> =
        segments.mapIndexed { index, segment ->
            ClipItem(
                segmentIndex = index,
                sourceID = segment.range.sourceID,
                startMs = segment.range.start.ms(),
                endMs = segment.range.end.ms(),
                compositionStart = segment.start,
                musicVolume = if (segment.range.kind == PlacedRange.Kind.SPEECH) MusicAutomation.speechVolume else MusicAutomation.shotVolume,
            )
        }

    // Seconds to milliseconds, rounding half away from zero.
    private fun Double.ms(): Long = roundHalfAwayFromZero(this * 1000).toLong()
}
