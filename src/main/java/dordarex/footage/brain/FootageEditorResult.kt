package dordarex.footage.brain

import dordarex.footage.model.FootagePlan

/**
 * Plan plus display text; attempts counts editing rounds actually tried.
 */
data class FootageEditorResult(
    /** 多 clip 方案。 */
    val plan: FootagePlan,
    /** 剪辑意图说明，给界面显示。 */
    val note: String,
    /** 方案附带的瑕疵提示。 */
    val warnings: List<String>,
    /** 实际尝试剪辑的轮次。 */
    val attempts: Int
)
