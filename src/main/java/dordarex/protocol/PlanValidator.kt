/*
 * Gathers every problem in an EditPlan into one list rather than stopping at the first, then
 * throws PlanValidationError carrying the whole list; a normal return means the plan passed all
 * checks.
 */
package dordarex.protocol

/**
 * Checks an EditPlan against the session's transcripts and known caption styles.
 */
object PlanValidator {

    fun validate(plan: EditPlan, transcripts: Map<String, Transcript>, knownCaptionStyles: Set<String>) {
        val issues = mutableListOf<String>()

        if (plan.clips.isEmpty()) {
            issues += localized("计划至少要有一个选段")
        }

        plan.clips.forEachIndexed { i, clip ->
            val n = i + 1
            val transcript = transcripts[clip.sourceID]
            if (transcript == null) {
                issues += localized("选段 %d：源 %s 不存在", n, clip.sourceID)
                // A clip whose source is missing skips the index checks, since there are no words
                // to bound them.
                return@forEachIndexed
            }

            // Only the first problem of a clip is reported: start range, then end range, then order.
            val lastWord = transcript.words.size - 1
            // For an empty transcript lastWord is -1, so 0..-1 is empty and any start index is
            // reported out of range.
            val startInRange = clip.startWordIndex in 0..lastWord
            val endInRange = clip.endWordIndex in 0..lastWord
            if (!startInRange) {
                issues += localized("选段 %d：起始词序号 %d 超出范围，源 %s 只有 0 到 %d", n, clip.startWordIndex, clip.sourceID, lastWord)
            } else if (!endInRange) {
                issues += localized("选段 %d：结束词序号 %d 超出范围，源 %s 只有 0 到 %d", n, clip.endWordIndex, clip.sourceID, lastWord)
            } else if (clip.startWordIndex > clip.endWordIndex) {
                issues += localized("选段 %d：起始词序号 %d 大于结束词序号 %d", n, clip.startWordIndex, clip.endWordIndex)
            }
        }

        if (plan.captionStyleID !in knownCaptionStyles) {
            // Sorting keeps the listed styles in the same order whatever order the set iterates
            // in.
            val available = knownCaptionStyles.sorted().joinToString(", ")
            issues += localized("字幕样式 %s 不存在，可用：%s", plan.captionStyleID, available)
        }

        if (issues.isNotEmpty()) {
            throw PlanValidationError(issues)
        }
    }
}
