package dordarex.protocol

/**
 * Thrown by PlanValidator when one or more plan issues were found. The description carries the
 * numbered issue list verbatim.
 */
class PlanValidationError(val issues: List<String>) : Exception() {
    val description: String
        get() {
            // Numbering starts at 1.
            val numbered = issues.mapIndexed { index, issue -> "${index + 1}. $issue" }.joinToString("\n")
            return "计划有 ${issues.size} 处问题，请修正后重新给出完整计划：\n$numbered"
        }

    /**
     * The message is the numbered list, so logs show every issue.
     */
    override val message: String
        get() = description

    /**
     * Errors with equal issue lists compare equal.
     */
    override fun equals(other: Any?): Boolean = other is PlanValidationError && other.issues == issues

    override fun hashCode(): Int = issues.hashCode()
}
