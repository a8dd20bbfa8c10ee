package dordarex.brain

import dordarex.session.SessionError

/**
 * Per-client default output cap. Fills [ChatRequest.maxTokens] only when the caller left it null.
 */
class MaxTokensTransport(
    private val inner: LLMTransport,
    private val maxTokens: Int?,
) : LLMTransport {
    @Throws(SessionError.TrialExhausted::class)
    override suspend fun send(request: ChatRequest): ChatResponse {
        // A value the caller set always wins; with both null, the request passes through
        // unchanged.
        val pinned = if (request.maxTokens == null && maxTokens != null) {
            // Copies, so the caller's request is left as it was.
            request.copy(maxTokens = maxTokens)
        } else request
        return inner.send(pinned)
    }
}
