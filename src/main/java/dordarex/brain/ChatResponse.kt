/*
 * Parses a chat-completion response into choices and optional usage, and offers getters that read
 * only the first choice. decode parses the text with dordarexJson, then fromJson turns each
 * choices element into a Choice via ChatMessagePayload.fromJson and reads usage through
 * Usage.fromJson when present. A missing choices array, or a choice without a message, throws
 * through error(). An empty choices array is accepted, so the getters return null or zero.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 聊天补全响应的最小解析。
 *
 * 人话：拿第一个 choice 的 message——它要么带正文，要么带 tool_calls（模型请求调用 Function）。
 */
data class ChatResponse(
    val choices: List<Choice>,
    val usage: Usage? = null,
) {
    data class Choice(
        val message: ChatMessagePayload,
        val finishReason: String? = null,
    )

    /** 第一个 tool call。 */
    val firstToolCall: ToolCallPayload?
        get() = choices.firstOrNull()?.message?.toolCalls?.firstOrNull()

    val text: String? get() = choices.firstOrNull()?.message?.content
    val finishReason: String? get() = choices.firstOrNull()?.finishReason
    /**
     * This is 0 both when there are no choices and when the first message carries no tool calls.
     */
    val toolCallCount: Int get() = choices.firstOrNull()?.message?.toolCalls?.size ?: 0

    companion object {
        /** 从响应 JSON 解析。 */
        fun fromJson(o: JsonObject): ChatResponse {
            // A choices value that is not a JSON array counts as missing and fails the same way.
            val choices = (o["choices"] as? JsonArray)?.map { ce ->
                val c = ce.jsonObject
                Choice(
                    message = ChatMessagePayload.fromJson(
                        c["message"]?.jsonObject ?: error("choice 缺 message"),
                    ),
                    // 空串视为无
                    finishReason = (c["finish_reason"])?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() },
                )
            } ?: error("响应缺 choices")
            val usage = (o["usage"] as? JsonObject)?.let { Usage.fromJson(it) }
            return ChatResponse(choices, usage)
        }

        /** 从字符串解析。 */
        fun decode(text: String): ChatResponse =
            fromJson(dordarexJson.parseToJsonElement(text).jsonObject)
    }
}
