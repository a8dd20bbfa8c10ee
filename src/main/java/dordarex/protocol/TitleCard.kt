/*
 * Serializable record pairing a title card's text with a duration given in seconds.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class TitleCard(
    val text: String,
    val durationSeconds: Double
)
