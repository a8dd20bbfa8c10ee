package dordarex.brain

import dordarex.session.SessionError

/**
 * The transport seam between the client and the network.
 */
interface LLMTransport {
    /**
     * Declared for non-Kotlin callers; Kotlin does not enforce it.
     */
    @Throws(SessionError.TrialExhausted::class)
    suspend fun send(request: ChatRequest): ChatResponse
}
