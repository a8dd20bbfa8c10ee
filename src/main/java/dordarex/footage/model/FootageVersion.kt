package dordarex.footage.model

import kotlinx.serialization.Serializable

/**
 * Uma versão de um plano de edição. `plan` é opcional; [warnings] lista os problemas
 * registrados para esta versão.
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
