/*
 * Turns a RenderPlan into a media3 Composition for Transformer. The main sequence carries audio
 * and video: an optional still title image, then each layout segment clipped from its source file
 * with its own fade schedule. The whole composition is scaled to the plan's size and, when
 * overlays exist, gets a caption overlay effect. Music, if any, goes in a second audio-only
 * sequence cut into pieces by MusicBed and shaped by MusicGain.
 */
package dordarex.android.render

import dordarex.protocol.roundHalfAwayFromZero
import android.net.Uri
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.DefaultGainProvider
import androidx.media3.common.audio.GainProcessor
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import kotlin.math.roundToLong

/**
 * 把方案写成 Transformer 吃的合成结构。
 */
object RenderComposition {
    fun build(plan: RenderPlan): Composition {
        val videoItems = mutableListOf<EditedMediaItem>()
        // Seconds to microseconds, rounded: 2.5 s becomes 2,500,000; a zero result skips the title
        // image.
        val titleDurationUs = (plan.titleDuration * 1_000_000).roundToLong()
        // 片头图作为一段静态图片放在最前
        plan.titleImage?.takeIf { titleDurationUs > 0 }?.let { videoItems += titleItem(it, titleDurationUs) }
        // fades is indexed like segments, so fades[i] belongs to segment i, and sourceRanges is
        // read by the same index.
        val fades = FadeSchedule.fades(plan.layout.segments)
        plan.layout.segments.forEachIndexed { i, seg ->
            val range = plan.layout.sourceRanges[i]
            val item = MediaItem.Builder()
                .setUri(Uri.fromFile(plan.mediaFile(seg.clip.sourceID)))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(ms(range.start))
                        .setEndPositionMs(ms(range.end))
                        .build()
                )
                .build()
            // Each segment gets its own GainProcessor built from its fade list; its video effect
            // list stays empty.
            videoItems += EditedMediaItem.Builder(item)
                .setEffects(Effects(listOf(GainProcessor(provider(fades[i]))), emptyList()))
                .build()
        }
        val video = EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO))
            .addItems(videoItems).build()
        // Scale-to-fit keeps each frame's aspect ratio inside the plan's width and height.
        val presentation = Presentation.createForWidthAndHeight(plan.info.width, plan.info.height,
            Presentation.LAYOUT_SCALE_TO_FIT)
        val effects = mutableListOf<Effect>(presentation)
        if (plan.hasOverlay) effects += OverlayEffect(listOf(
            CaptionOverlayEffect(plan.timeline, plan.overlayCues, plan.title, plan.style)))
        val sequences = mutableListOf(video)
        // 配乐单独一条只有音频的序列
        plan.music?.let { music -> musicSequence(music, plan.layout.totalDuration)?.let(sequences::add) }
        // Presentation and overlay are composition-level video effects, so they cover the title
        // image too.
        return Composition.Builder(sequences).setEffects(Effects(emptyList(), effects)).build()
    }

    /** 片头图：一段 [durationUs] 长的静态图片。 */
    fun titleItem(image: java.io.File, durationUs: Long): EditedMediaItem {
        // The image length is given in whole milliseconds, so 2,500,400 µs becomes 2500 ms, while
        // setDurationUs keeps the exact value.
        val item = MediaItem.Builder()
            .setUri(Uri.fromFile(image))
            .setImageDurationMs(durationUs / 1000)
            .build()
        return EditedMediaItem.Builder(item)
            .setDurationUs(durationUs)
            .setFrameRate(30)
            .build()
    }

    /**
     * Starts at unity gain and adds each linear fade in or out at its position and length in
     * microseconds.
     */
    fun provider(fades: List<Fade>): DefaultGainProvider {
        val builder = DefaultGainProvider.Builder(1f)
        fades.forEach {
            builder.addFadeAt(it.positionUs, it.durationUs,
                if (it.fadeIn) DefaultGainProvider.FADE_IN_LINEAR else DefaultGainProvider.FADE_OUT_LINEAR)
        }
        return builder.build()
    }

    /**
     * 把配乐按 MusicBed 切出的片段排成一条只有音频的序列；切不出片段时返回 null。
     * [gainFor] 给出从成片某一秒起的一截配乐的音量；不给时用 [MusicGain] 的整片曲线。
     */
    fun musicSequence(
        music: MusicTrack,
        totalSeconds: Double,
        gainFor: ((offsetSeconds: Double) -> GainProcessor.GainProvider)? = null,
    ): EditedMediaItemSequence? {
        val pieces = MusicBed.pieces(music.durationSeconds, totalSeconds)
        if (pieces.isEmpty()) return null
        // 片段数到了上限，后面一段成片没有配乐
        if (pieces.size >= MusicBed.MAX_PIECES) {
            // covered is the part of the video that has music.
            val covered = pieces.sumOf { it.lengthSeconds }
            Log.w("DordaRex", "配乐只有 ${music.durationSeconds}s，拼到 ${pieces.size} 段上限，" +
                "成片 ${covered}s 之后没有配乐（总长 ${totalSeconds}s）")
        }
        // One gain curve spans the whole video; each piece reads it from its own offset.
        val gain = MusicGain(music.volume, music.fadeSeconds, totalSeconds)
        // Every piece clips the music file from its start to the piece's length, so each piece
        // plays the file from the beginning.
        val items = pieces.map { piece ->
            val item = MediaItem.Builder()
                .setUri(Uri.fromFile(music.file))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs(0)
                        .setEndPositionMs(ms(piece.lengthSeconds))
                        .build()
                )
                .build()
            EditedMediaItem.Builder(item)
                // 只要声音
                .setRemoveVideo(true)
                .setEffects(Effects(listOf(GainProcessor(
                    gainFor?.invoke(piece.offsetSeconds) ?: MusicGainProvider(gain, piece.offsetSeconds))), emptyList()))
                .build()
        }
        return EditedMediaItemSequence.Builder(items).build()
    }

    /**
     * Used for clip bounds; 1.5 s gives 1500 ms.
     */
    private fun ms(seconds: Double): Long = seconds.times(1000).roundHalfAwayFromZero().toLong()
}
