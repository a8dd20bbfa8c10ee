/*
 * Checks how a composed layout becomes player items and how a playlist position maps back to time
 * on the composed film. build converts each segment's source range to milliseconds and keeps the
 * segment's composition start. compositionTime adds the playback position to that start, and
 * titleOffset shifts slot numbers by one when a title card occupies slot 0. fromTimeline also
 * gives each footage clip the music level for its range kind.
 */
package dordarex.android.player

import dordarex.footage.render.TimelineSegment
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.Clip
import dordarex.protocol.Layout
import dordarex.protocol.PlacedSegment
import dordarex.protocol.ResolvedRange
import org.junit.Assert.assertEquals
import org.junit.Test

class ClipPlaylistTest {
    private val layout = Layout(
        segments = listOf(
            PlacedSegment(0, Clip("a", 0, 3, "开场"), 2.0, 4.25),
            PlacedSegment(1, Clip("b", 5, 9, "收尾"), 4.25, 7.5),
        ),
        sourceRanges = listOf(ResolvedRange(1.25, 3.5), ResolvedRange(10.0, 13.25)),
        titleCardDuration = 2.0,
    )

    @Test
    fun previewTimeMapsOntoTheComposedTimeline() {
        val items = ClipPlaylist.build(layout)
        // Source ranges become milliseconds (1.25 s → 1250, 13.25 s → 13 250), and each item keeps
        // its segment's composition start, 2.0 and 4.25.
        assertEquals(listOf(ClipItem(0, "a", 1250, 3500, 2.0), ClipItem(1, "b", 10_000, 13_250, 4.25)), items)
        // With the card leading, slot 0 is the card and slot 2 is the second clip.
        assertEquals(1.5, PlaybackClock.compositionTime(0, 1500, items, titleOffset = 1), 1e-9)
        // Slot 2 minus the offset is item 1, which starts at 4.25, and 1000 ms in gives 5.25.
        assertEquals(5.25, PlaybackClock.compositionTime(2, 1000, items, titleOffset = 1), 1e-9)
        // Slot 2 maps to segment index 1 because the card takes slot 0.
        assertEquals(1, PlaybackClock.segmentIndex(2, titleOffset = 1))
        // Without the card slot 0 is the first clip; a slot past the playlist keeps the raw position.
        assertEquals(2.0, PlaybackClock.compositionTime(0, 0, items, titleOffset = 0), 1e-9)
        // Slot 7 matches no item, so the raw 500 ms is returned as 0.5 s.
        assertEquals(0.5, PlaybackClock.compositionTime(7, 500, items, titleOffset = 0), 1e-9)
        // A negative position is treated as zero, giving item 0's start of 2.0.
        assertEquals(2.0, PlaybackClock.compositionTime(1, -300, items, titleOffset = 1), 1e-9)
    }

    @Test
    fun footageClipsCarryTheMusicLevelOfTheirKind() {
        val items = ClipPlaylist.fromTimeline(listOf(
            TimelineSegment(PlacedRange(0, "a", 0.0, 2.0, PlacedRange.Kind.SHOT), 2.0, 4.0),
            TimelineSegment(PlacedRange(1, "b", 3.25, 4.5, PlacedRange.Kind.SPEECH), 4.0, 5.25),
        ))
        // A SHOT range gets music level 0.6 and a SPEECH range 0.15.
        assertEquals(listOf(0.6f, 0.15f), items.map { it.musicVolume })
        // Source seconds become milliseconds, so 3.25 becomes 3250.
        assertEquals(listOf(0L to 2000L, 3250L to 4500L), items.map { it.startMs to it.endMs })
        assertEquals(4.0, items[1].compositionStart, 0.0)
    }
}
