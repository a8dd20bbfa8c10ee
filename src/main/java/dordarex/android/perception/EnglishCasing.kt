/*
 * Fixes capitalization across a token stream: each sentence start gets an uppercase first letter,
 * and a lone lowercase "i" becomes "I".
 */
package dordarex.android.perception

import dordarex.protocol.WordToken

object EnglishCasing {
    private val terminal = setOf(".", "?", "!")

    fun apply(words: List<WordToken>): List<WordToken> {
        // Starts true so the first word is capitalized; letter-initial words clear it, and
        // standalone ".", "?" or "!" tokens set it again.
        var capitalizeNext = true
        return words.map { word ->
            val text = word.text
            when {
                text in terminal -> {
                    capitalizeNext = true
                    word
                }
                // Numbers and symbols pass through unchanged and leave the pending capital for the
                // next word.
                text.isEmpty() || !text[0].isLetter() -> word
                else -> {
                    val updated = when {
                        text == "i" -> "I"
                        capitalizeNext && text.isNotEmpty() ->
                            text[0].uppercaseChar() + text.substring(1)
                        else -> text
                    }
                    capitalizeNext = false
                    // Unchanged words keep their original instance.
                    if (updated == text) word else word.copy(text = updated)
                }
            }
        }
    }
}
