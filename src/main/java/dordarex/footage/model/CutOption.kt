/*
 * Holds one serializable cut-strategy candidate, with defaults on every field so that input
 * missing fields still decodes, and turns it into a goal sentence.
 */
package dordarex.footage.model

import dordarex.protocol.LooseStringListSerializer
import kotlinx.serialization.Serializable

/**
 * 一个剪辑策略候选；goalText 把它拼成一段剪辑目标描述。
 */
@Serializable
data class CutOption(
    val title: String = "",
    val pitch: String = "",
    val targetDurationSeconds: Int = 60,
    @Serializable(with = LooseStringListSerializer::class)
    val usesSources: List<String> = emptyList(),
    val musicMood: String = "",
    val style: String = "",
) {
    /**
     * Rebuilt on each read. The source clause is added only when usesSources is non-empty, so
     * ["a","b"] appends " 主要用素材 a、b。".
     */
    val goalText: String
        get() = "按这种剪法：$title。$pitch 风格：$style。目标时长约 $targetDurationSeconds 秒。" +
            "配乐情绪：$musicMood。" +
            if (usesSources.isEmpty()) "" else " 主要用素材 ${usesSources.joinToString("、")}。"
}
