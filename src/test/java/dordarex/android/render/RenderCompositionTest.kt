/*
 * Builds a talk-video render from an edit plan and checks the Media3 composition made from it. The
 * transcript has ten words, word i starting at i × 0.5 s and lasting 0.45 s.
 * CompositionLayout.place turns the clips into source ranges, CaptionPlanner makes cues,
 * TitleFrame extracts a title still and reads the video size, and MusicTrack.read gets the bed
 * length. RenderPlan combines these with an overlay timeline, and RenderComposition.build produces
 * the video sequence, a looping music sequence and the overlay effects.
 */
package dordarex.android.render

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.media3.common.audio.GainProcessor
import dordarex.protocol.CaptionPlanner
import dordarex.protocol.CaptionStyle
import dordarex.protocol.Clip
import dordarex.protocol.CompositionLayout
import dordarex.protocol.EditPlan
import dordarex.protocol.MusicSpec
import dordarex.protocol.TitleCard
import dordarex.protocol.Transcript
import dordarex.protocol.WordToken
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

/** A talk plan as SessionViewModel builds it, composed as ProjectWork hands it to the exporter. */
@RunWith(RobolectricTestRunner::class)
class RenderCompositionTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Splitting on spaces gives ten words, so the last one ends at 4.95 s, inside the 5.0 s
     * transcript.
     */
    private val words = "春天 来了 我们 去 公园 看看 花 开 得 很好".split(" ")
        .mapIndexed { i, w -> WordToken(i, w, i * 0.5, i * 0.5 + 0.45) }
    private val transcript = Transcript("a", "zh", 5.0, words, emptyList(), emptyList())

    @Test
    fun talkPlanBecomesClipsCaptionsTitleAndLoopedMusic() {
        // Both files are empty; the shadow supplies their metadata, keyed by absolute path.
        val video = tmp.newFile("a.mp4")
        val bed = tmp.newFile("bed.m4a")
        // A portrait phone clip stored landscape with a 90° rotation.
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920")
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080")
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90")
        // The bed reports 2000 ms, so it has to loop to cover the film.
        ShadowMediaMetadataRetriever.addMetadata(bed.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")

        val edit = EditPlan(
            clips = listOf(Clip("a", 0, 3, "开场"), Clip("a", 6, 9, "收尾")),
            titleCard = TitleCard("春游", 2.0),
            music = MusicSpec("calm", 0.2, 1.0, "bed.m4a"),
        )
        val layout = CompositionLayout.place(edit, mapOf("a" to transcript))
        // The title still is taken at the first range's start, so a frame is registered at exactly
        // that time.
        val start = layout.sourceRanges[0].start
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, (start * 1_000_000).toLong(),
            Bitmap.createBitmap(108, 192, Bitmap.Config.ARGB_8888))
        val titleImage = TitleFrame.extract(video.absolutePath, "a", start, tmp.newFolder("render"))
        val plan = RenderPlan(
            layout = layout,
            cues = CaptionPlanner.cues(layout.segments, mapOf("a" to transcript)),
            style = CaptionStyle.named(edit.captionStyleID),
            titleCard = edit.titleCard?.text,
            titleImage = titleImage,
            info = TitleFrame.info(video.absolutePath),
            mediaFile = { video },
            music = MusicTrack.read(bed, edit.music!!),
        )

        // The 90° rotation swaps the stored 1920×1080 to 1080×1920, with aspect 1080/1920 =
        // 0.5625.
        assertEquals(VideoInfo(1080, 1920, 1080f / 1920f), plan.info)
        assertNotNull(titleImage)
        // The title takes the 2.0 s length from the TitleCard.
        assertEquals(2.0, plan.titleDuration, 0.0)
        assertTrue(plan.timeline.frame(1.0).titleVisible)
        assertTrue(plan.cues.isNotEmpty())
        val cue = plan.cues.first()
        // The first cue's midpoint must select cue 0 on the timeline.
        assertEquals(0, plan.timeline.frame((cue.start + cue.end) / 2).cueIndex)

        val composition = RenderComposition.build(plan)
        // The composition has two sequences: video and music.
        assertEquals(2, composition.sequences.size)
        val items = composition.sequences[0].editedMediaItems
        // The title image, then one item per segment clipped to its source range.
        assertEquals(3, items.size)
        // The title image lasts 2 s, given in microseconds.
        assertEquals(2_000_000L, items[0].durationUs)
        layout.sourceRanges.forEachIndexed { i, range ->
            val clipping = items[i + 1].mediaItem.clippingConfiguration
            // Clip bounds are the source ranges converted to milliseconds and rounded.
            assertEquals(Math.round(range.start * 1000), clipping.startPositionMs)
            assertEquals(Math.round(range.end * 1000), clipping.endPositionMs)
            // Each clip carries exactly one audio processor, a GainProcessor.
            assertTrue(items[i + 1].effects.audioProcessors.single() is GainProcessor)
        }
        // The 2 s bed loops under the whole film; the last piece is cut to what is left.
        val music = composition.sequences[1].editedMediaItems
        // The expected pieces use the same helper with the 2 s bed and the layout's total length,
        // so both the count and the final cut must agree.
        val pieces = MusicBed.pieces(2.0, layout.totalDuration)
        assertEquals(pieces.size, music.size)
        assertEquals(Math.round(pieces.last().lengthSeconds * 1000),
            music.last().mediaItem.clippingConfiguration.endPositionMs)
        // Every music item has its video removed.
        assertTrue(music.all { it.removeVideo })
        // Overlay: the presentation and the captions on top of it.
        assertEquals(2, composition.effects.videoEffects.size)
    }

    @Test
    fun styleNoneDropsCaptionsAndAMissingCardLeavesNoTitleTime() {
        // This edit plan has only clips, so there is no title card and no music.
        val layout = CompositionLayout.place(EditPlan(listOf(Clip("a", 0, 3, "开场"))), mapOf("a" to transcript))
        // Title text is given but no title image, and the style id is "none".
        val plan = RenderPlan(
            layout, listOf(dordarex.protocol.CaptionCue(0.0, 1.0, "春天")),
            CaptionStyle.clean.copy(id = "none"), "春游", null, VideoInfo(1080, 1920, 0.5625f), { File("a") },
        )
        // The "none" style drops every caption cue.
        assertTrue(plan.overlayCues.isEmpty())
        // Without a title image the title takes no time, even though title text is set.
        assertEquals(0.0, plan.titleDuration, 0.0)
        // With no cues and no title, nothing is drawn over the video.
        assertEquals(false, plan.hasOverlay)
        val composition = RenderComposition.build(plan)
        // One sequence with one clip: no title still and no music.
        assertEquals(1, composition.sequences.single().editedMediaItems.size)
        // One video effect remains, against two when there is an overlay.
        assertEquals(1, composition.effects.videoEffects.size)
    }
}
