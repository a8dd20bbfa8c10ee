package dordarex.brain

/**
 * **定义**：大脑层错误。
 */
sealed class BrainError(message: String) : Exception(message) {
    /** 模型调用了意料之外的工具 */
    data class ModelAskedUnexpectedTool(val tool: String) :
        BrainError("模型调用了意料之外的工具：$tool")
}
