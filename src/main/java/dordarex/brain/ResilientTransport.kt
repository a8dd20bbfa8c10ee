package dordarex.brain

/**
 * Tries [streaming] first and falls back to [fallback] ONLY when the stream fails with
 * [LLMError.Network]. Any other error propagates unchanged.
 *
 * [onUsage] fires after every response that carries usage, streamed or fallen-back.
 */
class ResilientTransport(
    private val streaming: LLMTransport,
    private val fallback: LLMTransport,
    private val onUsage: ((Usage) -> Unit)? = null,
) : LLMTransport {
    override suspend fun send(request: ChatRequest): ChatResponse {
        // Only a Network failure is retried, and only once, on fallback. A fallback error
        // propagates to the caller.
        val response = try {
            streaming.send(request)
        } catch (network: LLMError.Network) {
            fallback.send(request)
        }
        // Usage is reported once, from whichever transport answered. A failed stream attempt
        // reports nothing.
        response.usage?.let { onUsage?.invoke(it) }
        return response
    }
}
