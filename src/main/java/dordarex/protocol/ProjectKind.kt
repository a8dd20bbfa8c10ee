/*
 * Three project kinds, each serialized as the lowercase string in its SerialName annotation rather
 * than the constant name.
 */
package dordarex.protocol

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProjectKind {
    @SerialName("talk") TALK,
    @SerialName("footage") FOOTAGE,
    @SerialName("creation") CREATION,
}
