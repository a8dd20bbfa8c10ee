/*
 * Sends a chat request that must be answered by a tool call, and returns that call once the
 * caller's decode lambda accepts it. The transport is called at most three times: the first
 * request, one follow-up if no tool call came back, and one retry if decode threw a
 * SerializationException. Each follow-up carries the turns collected in working.
 */
package dordarex.brain

/**
 * tool_call 调用，带两类重试：
 *  1. 模型没调工具 → 追加一条消息提醒，再问一次；
 *  2. arguments 不是合法 JSON → 把解码错误作为 user 消息回灌，让模型修正再出。
 */
object ToolCallRetry {
    suspend fun send(
        request: ChatRequest,
        expecting: Set<String>,
        transport: LLMTransport,
        decode: (ToolCallPayload) -> Unit,
    ): ToolCallPayload {
        // This is a copy, so appended turns never change request.messages. Each send takes a
        // toList snapshot.
        val working = request.messages.toMutableList()
        var response = transport.send(request)

        var call = response.firstToolCall
        if (call == null) {
            // Non-empty reply text is kept as an assistant turn ahead of the nudge, so the model
            // sees its own answer.
            response.text?.let { if (it.isNotEmpty()) working += ChatMessagePayload.assistant(it) }
            working += ChatMessagePayload.user(toolCallNudge)
            call = transport.send(request.copy(messages = working.toList())).firstToolCall
                ?: throw LLMError.NoToolCall
        }
        if (call.name !in expecting) throw BrainError.ModelAskedUnexpectedTool(call.name)

        try {
            decode(call)
            return call
        } catch (e: kotlinx.serialization.SerializationException) {
            // The rejected arguments are echoed back as the model's own turn, followed by the
            // error text.
            working += ChatMessagePayload.assistant(call.argumentsJSON)
            working += ChatMessagePayload.user(badJSONNudge(e.shortDescription()))
            val retry = transport.send(request.copy(messages = working.toList())).firstToolCall
                ?: throw LLMError.NoToolCall
            if (retry.name !in expecting) throw BrainError.ModelAskedUnexpectedTool(retry.name)
            // There is no further retry, so any exception thrown here reaches the caller.
            decode(retry)
            return retry
        }
    }

    private fun kotlinx.serialization.SerializationException.shortDescription(): String =
        (message ?: toString()).take(120)

    const val toolCallNudge = "请现在直接调用工具给出结构化结果，不要再用文字描述。"
    fun badJSONNudge(error: String) =
        "你刚才的工具参数不是合法 JSON（$error）。请重新调用同一个工具，只输出一次完整、合法的 JSON，字符串里的引号不要多加反斜杠转义。"
}
