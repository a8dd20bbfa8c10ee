package dordarex.protocol

/** A "what to edit" starter: a descriptive title plus the short instruction it stands for. */
data class EditSuggestion(val title: String, val instruction: String)
