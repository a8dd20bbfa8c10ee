package dordarex.brain

import dordarex.protocol.localized

/**
 * Typed failures of a chat request. Each case's text goes through [localized].
 *
 * Dispatch by type, not by parsing the message string.
 */
sealed class LLMError : Exception() {

    /**
     * An alias of message, so both return the same localized string.
     */
    val description: String
        get() = message

    /**
     * Abstract, so every case must supply its own localized text.
     */
    abstract override val message: String

    /** 传输层失败（无网络、DNS、TLS）。 */
    data class Network(val detail: String) : LLMError() {
        override val message: String
            get() = localized("网络问题：%s", detail)
    }

    /** HTTP 401/403：API key 无效、过期或无权限。 */
    data object Unauthorized : LLMError() {
        override val message: String
            get() = localized("API key 无效或已过期")
    }

    /**
     * 非 2xx 响应，或 2xx 响应其 body 无法解码。[detail] 是截断后的 body 摘录（或 HTTP 状态行）；
     * [status] 是真实 HTTP 码，或 null 表示 2xx-body 解码失败。
     */
    data class BadResponse(val detail: String, val status: Int? = null) : LLMError() {
        override val message: String
            get() = if (status != null) {
                // A non-null status means the server refused the request; null means a 2xx body
                // could not be decoded.
                localized("服务端拒绝了请求：%s", detail)
            } else {
                localized("模型返回了无法理解的内容：%s", detail)
            }
    }

    /** 2xx 响应但没有 tool_call。 */
    data object NoToolCall : LLMError() {
        override val message: String
            get() = localized("模型没有按要求给出结构化结果")
    }
}
