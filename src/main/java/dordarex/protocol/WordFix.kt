/*
 * Serializable record of a wrong-to-right text replacement spanning word indexes.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class WordFix(
    val startWordIndex: Int,
    val endWordIndex: Int,
    val wrong: String,
    val right: String,
)
