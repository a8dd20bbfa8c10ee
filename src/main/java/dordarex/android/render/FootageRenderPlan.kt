package dordarex.android.render

import dordarex.android.storage.MediaFiles
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.FootagePlan
import dordarex.footage.render.FootageCues
import dordarex.footage.render.FootageTimeline
import dordarex.footage.render.MusicAutomation
import dordarex.footage.render.TimelineSegment
import dordarex.footage.resolve.FootageResolver
import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import dordarex.protocol.MusicSpec
import dordarex.protocol.RampRange
import java.io.File

/**
 * 渲染一条素材 vlog 成片所需的全部输入；预览和导出用同一份。
 */
class FootageRenderPlan(
    /** 成片时间线上的各段（片头之后首尾相接） */
    val segments: List<TimelineSegment>,
    override val overlayCues: List<CaptionCue>,
    override val style: CaptionStyle,
    override val title: String?,
    override val titleImage: File?,
    /** 片头时长；没有片头图时为 0 */
    val titleSeconds: Double,
    override val info: VideoInfo,
    val mediaFile: (sourceID: String) -> File,
    /** 配乐，没有时为 null */
    val music: MusicTrack?,
) : PreviewOverlay {
    val total: Double = FootageTimeline.total(segments, titleSeconds)
    override val timeline = OverlayTimeline(overlayCues, titleSeconds)

    /** 原声在切点和首尾的淡入淡出 */
    val ramps: List<RampRange> = FootageTimeline.ramps(segments)

    /** 配乐音量自动化：旁白段压低、镜头段抬高 */
    val musicRamps: List<MusicAutomation.Ramp> = MusicAutomation.ramps(MusicAutomation.steps(segments), total)

    val hasOverlay: Boolean
        get() = overlayCues.isNotEmpty() || (title != null && titleSeconds > 0.0)

    companion object {
        /** 标题卡：首段首帧冻结这么久 */
        const val TITLE_SECONDS = 2.0

        /**
         * Resolves [plan] against the footage and places it on the output timeline; null when no
         * segment lands on any footage. Style "none" drops only the speech captions (FootageCues
         * does that); shot overlay text still shows, in the clean style.
         */
        fun build(
            plan: FootagePlan,
            indexes: Map<String, FootageIndex>,
            workDirectory: String,
            musicFor: (MusicSpec) -> MusicTrack?,
        ): FootageRenderPlan? {
            val (ranges, _) = FootageResolver.resolve(plan, indexes)
            val first = ranges.firstOrNull { it.end > it.start } ?: return null
            val media = { sourceID: String -> MediaFiles.path(workDirectory, sourceID) }
            val firstFile = media(first.sourceID).absolutePath
            val title = plan.title.trim().takeIf { it.isNotEmpty() }
            val titleImage = title?.let {
                TitleFrame.extract(firstFile, first.sourceID, first.start, File(workDirectory, "render"))
            }
            val titleSeconds = if (titleImage != null) TITLE_SECONDS else 0.0
            val segments = FootageTimeline.place(ranges, titleSeconds)
            return FootageRenderPlan(
                segments = segments,
                overlayCues = FootageCues.cues(segments, indexes, plan.captionStyleID),
                style = CaptionStyle.named(plan.captionStyleID),
                title = title,
                titleImage = titleImage,
                titleSeconds = titleSeconds,
                info = TitleFrame.info(firstFile),
                mediaFile = media,
                music = plan.music?.let(musicFor),
            )
        }
    }
}
