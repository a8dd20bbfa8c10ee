/*
 * Chat speaker roles, encoded as the lowercase SerialName strings instead of the constant names.
 */
package dordarex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ChatRole {
    @SerialName("user") USER,
    @SerialName("director") DIRECTOR,
    @SerialName("editor") EDITOR,
    @SerialName("system") SYSTEM,
}
