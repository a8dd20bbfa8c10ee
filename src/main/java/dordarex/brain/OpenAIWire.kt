package dordarex.brain

/**
 * The OpenAI-compatible chat-completions body decoder: turns an HTTP status + raw body bytes into a
 * [ChatResponse], mapping every failure to a typed [LLMError].
 */
internal object OpenAIWire {

    /** 截断后的错误摘录（最多 300 字节）。 */
    fun errorExcerpt(body: ByteArray): String =
        body.copyOfRange(0, minOf(300, body.size)).decodeToString()

    fun decode(status: Int, body: ByteArray): ChatResponse {
        // 任何非 2xx → 特定失败，绝不静默返回。401/403 = key 错；其余带状态码抛出。
        when {
            // Checked before the range test, so 401/403 never become BadResponse.
            status == 401 || status == 403 -> throw LLMError.Unauthorized
            status !in 200..299 -> throw LLMError.BadResponse(
                detail = "HTTP $status：${errorExcerpt(body)}",
                status = status,
            )
        }
        return try {
            // Any 2xx, including 204, reaches decoding.
            ChatResponse.decode(body.decodeToString())
        } catch (e: LLMError) {
            throw e // e.g. NoToolCall, surfaced unchanged
        } catch (e: Exception) {
            // Status is left null, which marks a 2xx body that could not be decoded.
            throw LLMError.BadResponse(errorExcerpt(body))
        }
    }
}
