package dordarex.android.render

import dordarex.footage.render.MusicAutomation
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.GainProcessor
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import kotlin.math.roundToLong

/**
 * 把素材 vlog 的渲染计划写成 Transformer 吃的合成结构：片头图、各段原声带淡化、
 * 字幕叠层，外加一条按旁白/镜头自动调音量的配乐。
 */
object FootageComposition {
    fun build(plan: FootageRenderPlan): Composition {
        val videoItems = mutableListOf<EditedMediaItem>()
        val titleUs = (plan.titleSeconds * 1_000_000).roundToLong()
        plan.titleImage?.takeIf { titleUs > 0 }?.let { videoItems += RenderComposition.titleItem(it, titleUs) }
        val fades = FadeSchedule.fades(plan.ramps, plan.segments.map { it.start to it.end })
        plan.segments.forEachIndexed { i, seg ->
            val item = MediaItem.Builder()
                .setUri(Uri.fromFile(plan.mediaFile(seg.range.sourceID)))
                .setClippingConfiguration(
                    MediaItem.ClippingConfiguration.Builder()
                        .setStartPositionMs((seg.range.start * 1000).roundToLong())
                        .setEndPositionMs((seg.range.end * 1000).roundToLong())
                        .build()
                )
                .build()
            videoItems += EditedMediaItem.Builder(item)
                .setEffects(Effects(listOf(GainProcessor(RenderComposition.provider(fades[i]))), emptyList()))
                .build()
        }
        // Both track types are declared, so a shot without sound gets silence in the audio track.
        val video = EditedMediaItemSequence.Builder(setOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO))
            .addItems(videoItems).build()
        val effects = mutableListOf<Effect>(
            Presentation.createForWidthAndHeight(plan.info.width, plan.info.height, Presentation.LAYOUT_SCALE_TO_FIT))
        if (plan.hasOverlay) effects += OverlayEffect(listOf(
            CaptionOverlayEffect(plan.timeline, plan.overlayCues, plan.title, plan.style)))
        val sequences = mutableListOf(video)
        plan.music?.let { music ->
            RenderComposition.musicSequence(music, plan.total) { offset -> AutomationGain(plan.musicRamps, offset) }
                ?.let(sequences::add)
        }
        return Composition.Builder(sequences).setEffects(Effects(emptyList(), effects)).build()
    }

    /** 配乐音量跟着 [MusicAutomation] 的斜坡走；offsetSeconds 是这一截配乐在成片上的起点 */
    private class AutomationGain(
        private val ramps: List<MusicAutomation.Ramp>,
        private val offsetSeconds: Double,
    ) : GainProcessor.GainProvider {
        override fun getGainFactorAtSamplePosition(samplePosition: Long, sampleRate: Int): Float =
            MusicAutomation.volumeAt(ramps, offsetSeconds + samplePosition.toDouble() / sampleRate)

        // The levels never reach 1, so there is no unity stretch.
        override fun isUnityUntil(samplePosition: Long, sampleRate: Int): Long = C.TIME_UNSET
    }
}
