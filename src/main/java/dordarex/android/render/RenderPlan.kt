/*
 * Bundles a layout, captions, style, title and music into one render input and derives the overlay
 * state: captions drop when the style id is none, and the title card has a duration only when a
 * title image exists.
 */
package dordarex.android.render

import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import dordarex.protocol.Layout
import java.io.File

/**
 * 渲染一条成片所需的全部输入
 */
class RenderPlan(
    val layout: Layout,
    val cues: List<CaptionCue>,
    override val style: CaptionStyle,
    titleCard: String?,
    override val titleImage: File?,
    override val info: VideoInfo,
    /** 按 Layout 里的 sourceID 取本地文件 */
    val mediaFile: (sourceID: String) -> File,
    /** 配乐，没有时为 null */
    val music: MusicTrack? = null,
) : PreviewOverlay {
    /** 片头文字 */
    override val title: String? = titleCard
    override val overlayCues: List<CaptionCue> = if (style.id == "none") emptyList() else cues
    /** 有片头图时才有片头时长 */
    val titleDuration: Double = if (titleImage != null) layout.titleCardDuration else 0.0
    override val timeline = OverlayTimeline(overlayCues, titleDuration)

    /**
     * A title string alone adds no overlay unless a title image gives it a duration.
     */
    val hasOverlay: Boolean
        get() = overlayCues.isNotEmpty() || (title != null && titleDuration > 0.0)

}
