/*
 * Serializable word of a transcript, with its index, text, start and end, and an optional speaker.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class WordToken(
    val index: Int,
    val text: String,
    val start: Double,
    val end: Double,
    val speaker: String? = null,
)
