package dordarex.protocol

/** Start and end word indices of a sentence. */
data class SentenceSpan(val startWordIndex: Int, val endWordIndex: Int)
