/*
 * Serializable record of prompt and completion token counts for one role.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class UsageRecord(
    val at: String,
    val role: String,
    val promptTokens: Int,
    val completionTokens: Int,
)
