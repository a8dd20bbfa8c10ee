/*
 * Serializable chat entry; planVersionID may be omitted and then decodes as null.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    val id: String,
    val role: ChatRole,
    val text: String,
    val planVersionID: String? = null,
    val createdAt: String,
)
