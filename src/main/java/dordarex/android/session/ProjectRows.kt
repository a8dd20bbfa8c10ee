/*
 * Builds library rows and status text purely from a project list, with no shared state. build
 * takes the root projects newest first and places each one's direct children right after it,
 * ordered by children. status and badge map one project to its display text.
 */
package dordarex.android.session

import dordarex.protocol.PlanDuration
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.clock
import dordarex.protocol.localized

/**
 * 项目级联的纯派生：列表折叠展示 + 状态行文案。
 *
 * 展平派生逻辑：roots = 无 parentID 或父不在 projects 里；children = parentID == id。
 */
object ProjectRows {
    /**
     * 折叠展平：顶层项目（新→旧）+ 每条的直接子切片（按 sliceIndex 升序）紧随其后；子切片不再递归。
     */
    fun build(projects: List<Project>): List<ProjectRowItem> {
        val ids = projects.map { it.id }.toSet()
        // A parent ID not in the list makes the project a root, so orphaned slices still appear at
        // top level.
        val roots = projects.filter { it.parentID == null || it.parentID !in ids }
        val out = mutableListOf<ProjectRowItem>()
        roots.sortedByDescending { it.createdAt }.forEach { root ->
            out.add(ProjectRowItem(root, false))
            // Grandchildren have a listed parent, so they are not roots, and they are never
            // expanded here; they are dropped.
            children(projects, root.id).forEach { out.add(ProjectRowItem(it, true)) }
        }
        return out
    }

    /** 某项目的直接子切片（按 sliceIndex 升序；缺则 0）。 */
    fun children(projects: List<Project>, parentID: String): List<Project> =
        projects.filter { it.parentID == parentID }.sortedBy { it.sliceIndex ?: 0 }

    /**
     * 图标行文案。childCount = 直接子切片数，>0 即父展示「已切 N 条」；slice 非 null 即父项目有切片在跑，
     * 盖掉其余状态，展示「切片 i/N · 剪辑中」。
     */
    fun status(
        project: Project,
        childCount: Int,
        slice: Pair<Int, Int>?,
    ): String {
        // 创作项目：状态行展示创意摘要（压成单行，避免换行）。
        if (project.kind == ProjectKind.CREATION) {
            // Whitespace runs, newlines included, collapse to one space before the 20-character
            // cut, so "a\n  b" becomes "a b".
            val idea = (project.creationIdea ?: "").replace(Regex("\\s+"), " ").trim()
            return idea.take(20)
        }
        if (project.kind == ProjectKind.FOOTAGE && project.transcripts.isEmpty() && project.versions.isEmpty()) {
            return localized("还没看")
        }
        if (slice != null) return localized("切片 %d/%d · 剪辑中", slice.first, slice.second)
        if (childCount > 0) return localized("已切成 %d 条", childCount)
        if (project.transcripts.isEmpty()) return localized("还没听")
        val current = project.currentVersion ?: return localized("听完了 · 等你说想法")
        // With a brief but no plan, the status is plan pending; with neither, it reuses the
        // no-current-version text.
        val plan = current.plan ?: return if (current.brief != null) localized("方案待定") else localized("听完了 · 等你说想法")
        val total = PlanDuration.total(plan, project.transcripts)
        // A total of zero or less drops the duration suffix.
        return if (total > 0) localized("已出片 · %s", total.clock()) else localized("已出片")
    }

    /** 行图标旁的类型标签：素材=vlog、创作=AI 创作、谈话=null（不显示）。 */
    fun badge(project: Project): String? = when (project.kind) {
        ProjectKind.FOOTAGE -> "vlog"
        ProjectKind.CREATION -> localized("AI 创作")
        ProjectKind.TALK -> null
    }
}
