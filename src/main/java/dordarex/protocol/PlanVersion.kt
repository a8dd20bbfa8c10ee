package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * A recorded version of the edit plan together with the brief it belongs to.
 */
@Serializable
data class PlanVersion(
    val id: String,
    val createdAt: String,
    val instruction: String,
    val aiNote: String,
    val brief: Brief? = null,
    val plan: EditPlan? = null,
)
