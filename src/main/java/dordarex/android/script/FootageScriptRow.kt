package dordarex.android.script

import dordarex.footage.resolve.PlacedRange
import java.io.File

/** Footage 模式：一行脚本——成片里的一个 placed range（口播句或镜头）。 */
data class FootageScriptRow(
    /** 在平铺脚本里的序号。 */
    val position: Int,
    /** 所属计划段；段落变化时出现标题。 */
    val segmentIndex: Int,
    /** 换段落时的段标题行（"第 2 段 · 转场"）；null 表示与上一行同段. */
    val header: String?,
    val kind: PlacedRange.Kind,
    /** 口播：整句原文；镜头：描述标签 "镜头 ⟦N⟧ · 6 秒"。 */
    val text: String,
    /** 镜头上的叠加文字；空则为 null。 */
    val overlayText: String?,
    /** 镜头的缩略图文件。 */
    val thumbnail: File?,
    /** 口播：整句原文；镜头："第 N 段"。 */
    val quote: String,
)
