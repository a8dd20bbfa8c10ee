/*
 * Overlay inputs shared by rendering and preview; RenderPlan implements it, so both draw the same
 * captions and title.
 */
package dordarex.android.render

import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import java.io.File

/**
 * 叠在画面上的字幕、片头等数据，预览也要用它们画叠层
 */
interface PreviewOverlay {
    val overlayCues: List<CaptionCue>
    val style: CaptionStyle
    val title: String?
    val timeline: OverlayTimeline
    val titleImage: File?
    val info: VideoInfo
}
