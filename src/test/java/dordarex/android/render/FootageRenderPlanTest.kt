/*
 * Builds a render from a footage plan, then a Media3 composition from that render. shots(n) gives
 * n back-to-back two-second shots, so shot k spans 2k to 2k+2 s, and two sources are indexed with
 * 4 and 3 shots. FootageRenderPlan.build resolves segments against these indexes and the work
 * folder, and asks a lookup for a MusicTrack, which may be null. It returns null when no segment
 * can be placed. FootageComposition.build then produces the video sequence, an optional music
 * sequence and the overlay effects.
 */
package dordarex.android.render

import android.graphics.Bitmap
import dordarex.android.storage.MediaFiles
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.FootagePlan
import dordarex.footage.model.FootageSegment
import dordarex.footage.model.Shot
import dordarex.footage.render.MusicAutomation
import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import dordarex.protocol.MusicSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** A footage plan as FootageViewModel builds it, composed as FootageWork exports it. */
@RunWith(RobolectricTestRunner::class)
class FootageRenderPlanTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Shot 2, for example, spans 4.0 to 6.0 s and uses "shot-2.jpg".
     */
    private fun shots(n: Int) = (0 until n).map { Shot(it, it * 2.0, it * 2.0 + 2.0, "shot-$it.jpg") }
    private val indexes = mapOf(
        "s1" to FootageIndex("s1", 8.0, shots = shots(4)),
        "s2" to FootageIndex("s2", 6.0, shots = shots(3)),
    )

    @Test
    fun footagePlanBecomesTitleClipsOverlayAndAutomatedMusic() {
        val work = tmp.root.absolutePath
        // The bed file is empty; its 3 s length is passed directly to MusicTrack instead of being
        // read.
        val bed = tmp.newFile("calm.wav")
        // The title card freezes the first segment's first frame: shot 1 of s1, at 2 s.
        ShadowMediaMetadataRetriever.addFrame(MediaFiles.path(work, "s1").absolutePath, 2_000_000,
            Bitmap.createBitmap(192, 108, Bitmap.Config.ARGB_8888))
        val plan = FootagePlan(
            segments = listOf(
                FootageSegment("s1", startShot = 1, endShot = 2, overlayText = "海边", purpose = "开场"),
                FootageSegment("s2", startShot = 0, endShot = 0, purpose = "收尾"),
            ),
            captionStyleID = "none",
            title = "夏日",
            music = MusicSpec("calm", 0.6, 1.0, "library:calm"),
        )
        // The lookup receives the plan's MusicSpec and passes its volume and fade on with a 3.0 s
        // bed length.
        val render = FootageRenderPlan.build(plan, indexes, work) { spec ->
            MusicTrack(bed, spec.volume, spec.fadeSeconds, 3.0)
        }!!

        // The plan has a title but no card length, and the render gives it 2.0 s.
        assertEquals(2.0, render.titleSeconds, 0.0)
        // Shots 1–2 of s1 cover source 2–6 s, 4 s placed after the 2 s title; shot 0 of s2 adds 2
        // s, from 6 to 8.
        assertEquals(listOf(2.0 to 6.0, 6.0 to 8.0), render.segments.map { it.start to it.end })
        assertEquals(8.0, render.total, 0.0)
        // "none" drops speech captions only: the shot's overlay text stays, in the clean style.
        assertEquals(listOf(CaptionCue(2.0, 6.0, "海边")), render.overlayCues)
        // The style is clean with its id kept as "none".
        assertEquals(CaptionStyle.clean.copy(id = "none"), render.style)
        // At 1.0 s the title is on screen, and at 4.0 s the first overlay cue is active.
        assertTrue(render.timeline.frame(1.0).titleVisible)
        assertEquals(0, render.timeline.frame(4.0).cueIndex)
        // Both segments are shots, so the music holds the shot level between its fades.
        assertEquals(MusicAutomation.shotVolume, MusicAutomation.volumeAt(render.musicRamps, 4.0), 1e-6f)

        val composition = FootageComposition.build(render)
        val items = composition.sequences[0].editedMediaItems
        assertEquals(3, items.size)
        // The title still is the first item and lasts 2 s, given in microseconds.
        assertEquals(2_000_000L, items[0].durationUs)
        // The s1 clip is cut to shots 1–2, that is 2000–6000 ms of source.
        assertEquals(2000L, items[1].mediaItem.clippingConfiguration.startPositionMs)
        assertEquals(6000L, items[1].mediaItem.clippingConfiguration.endPositionMs)
        // The last clip plays s2's media file from the work folder.
        assertEquals(MediaFiles.path(work, "s2").absolutePath, items[2].mediaItem.localConfiguration!!.uri.path)
        // 8 s of film over a 3 s bed: three pieces, the last cut to 2 s.
        val music = composition.sequences[1].editedMediaItems
        assertEquals(listOf(3000L, 3000L, 2000L), music.map { it.mediaItem.clippingConfiguration.endPositionMs })
        // The composition carries two video effects.
        assertEquals(2, composition.effects.videoEffects.size)
    }

    @Test
    fun planWithNothingOnTheFootageGivesNoRender() {
        val plan = FootagePlan(segments = listOf(FootageSegment("missing", startShot = 0, endShot = 1)))
        // The only segment names a source with no index, so build returns null.
        assertNull(FootageRenderPlan.build(plan, indexes, tmp.root.absolutePath) { null })
    }

    @Test
    fun untitledPlanStartsAtZeroWithoutMusic() {
        val plan = FootagePlan(segments = listOf(FootageSegment("s2", startShot = 0, endShot = 2)))
        // With no title the film starts at 0; shots 0–2 of s2 span 0–6 s, and the null music
        // lookup leaves a single sequence.
        val render = FootageRenderPlan.build(plan, indexes, tmp.root.absolutePath) { null }!!
        assertEquals(0.0, render.titleSeconds, 0.0)
        assertEquals(listOf(0.0 to 6.0), render.segments.map { it.start to it.end })
        assertEquals(1, FootageComposition.build(render).sequences.size)
    }
}
