package dordarex.brain

import dordarex.protocol.Transcript

/**
 * The language of the Brain's free-text output. For non-Chinese transcript locales a sentence is
 * appended to the prompt telling the model to answer in English; Chinese or unknown locales get nothing.
 */
object ReplyLanguage {

    const val ENGLISH: String =
        "Language: the user and the transcript are in English. Write the note, any question to " +
            "the user, and every text field you fill in English. Captions and the title card " +
            "follow the language of the footage."

    /** Non-null only when [locale] is known and not a Chinese locale. */
    fun hint(locale: String?): String? =
        if (locale == null || locale.startsWith("zh")) {
            // A null locale or any locale starting with "zh" (such as zh-Hans) gets no hint.
            null
        } else {
            ENGLISH
        }

    /** Uses the locale of the first transcript, if there is one. */
    fun hint(transcripts: Collection<Transcript>): String? = hint(transcripts.firstOrNull()?.locale)

    /** Concatenate the [hint] (if any) after the agent's own prompt text. */
    fun append(userText: String, locale: String?): String {
        // With no hint the prompt is returned exactly as given, with no added blank lines.
        val hint = hint(locale) ?: return userText
        // A blank line keeps the hint apart from the agent's own text.
        return "$userText\n\n$hint"
    }
}
