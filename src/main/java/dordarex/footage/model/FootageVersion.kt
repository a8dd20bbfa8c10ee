package dordarex.footage.model

import kotlinx.serialization.Serializable

/**
 * One version of an edit plan. `plan` is optional; [warnings] lists the problems
 * recorded for this version.
 */
@Serializable
data class FootageVersion(
    val id: String,
    val createdAt: String,
    val instruction: String = "",
    val aiNote: String = "",
    val brief: FootageBrief,
    val plan: FootagePlan? = null,
    val warnings: List<String> = emptyList(),
)
