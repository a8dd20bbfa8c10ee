/*
 * Holds a parsed review verdict; the list fields go through LooseStringListSerializer, and missing
 * fields take their defaults. userText builds a newline-separated message from the summary, issues
 * and suggestions.
 */
package dordarex.brain

import dordarex.protocol.LooseStringListSerializer
import dordarex.protocol.localized
import kotlinx.serialization.Serializable

@Serializable
data class ReviewResult(
    val passed: Boolean = false,
    val summary: String = "",
    @Serializable(with = LooseStringListSerializer::class)
    val issues: List<String> = emptyList(),
    @Serializable(with = LooseStringListSerializer::class)
    val suggestions: List<String> = emptyList(),
    val instructionHandled: Boolean? = null
) {
    val userText: String
        get() {
            val sections = mutableListOf(summary)
            if (instructionHandled == false) {
                // Only an explicit false adds this prefix, and it is joined onto the summary line
                // rather than added as its own line. A null value counts as unknown and adds
                // nothing.
                sections[0] = localized("你这条要求没有落实到片子里。") + summary
            }
            if (issues.isNotEmpty()) {
                sections += localized("没完全做到：") + issues.joinToString(localized("；"))
            }
            if (suggestions.isNotEmpty()) {
                // Each suggestion is put in corner brackets and separated by spaces. For example,
                // ["a","b"] becomes 「a」 「b」 after the prefix.
                sections += localized("可以考虑：") + suggestions.joinToString(" ") { "「$it」" }
            }
            return sections.joinToString("\n")
        }
}
