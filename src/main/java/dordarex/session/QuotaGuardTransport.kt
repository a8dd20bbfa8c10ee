package dordarex.session

import dordarex.brain.ChatRequest
import dordarex.brain.ChatResponse
import dordarex.brain.LLMTransport
import dordarex.brain.capabilities.TrialQuota

/**
 * Wraps a transport with the trial quota: refuses to send once the
 * quota is exhausted and records the usage of every response.
 */
class QuotaGuardTransport(
    private val inner: LLMTransport,
    private val quota: TrialQuota,
) : LLMTransport {

    /**
     * The check runs before sending, so the request that crosses the limit still goes out.
     */
    override suspend fun send(request: ChatRequest): ChatResponse {
        // Spent means no more requests.
        if (quota.isExhausted) throw SessionError.TrialExhausted
        val response = inner.send(request)
        // Only a successful response that reports usage is counted; a throwing send records
        // nothing.
        response.usage?.let { quota.add(it) }
        return response
    }
}
