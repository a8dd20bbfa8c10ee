/*
 * Serializable request naming a source ID and a sentence number.
 */
package dordarex.brain

import kotlinx.serialization.Serializable

@Serializable
data class FrameRequest(val sourceID: String, val sentence: Int)
