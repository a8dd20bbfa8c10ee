/*
 * A serializable background-music setting: style text, volume, fade length in seconds and an
 * optional file name.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class MusicSpec(
    val styleDescription: String,
    val volume: Double,
    val fadeSeconds: Double,
    val fileName: String? = null,
)
