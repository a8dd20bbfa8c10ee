/*
 * Builds the JSON body of a chat-completion request from these fields and serializes it with the
 * shared dordarexJson instance. toJson always writes model, messages and temperature. The other
 * keys appear only when their condition holds: max_tokens when maxTokens is set, stream and
 * stream_options when stream is true, and tools and tool_choice when the tool list is non-empty.
 * encodeToString just serializes what toJson returns.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 聊天请求的入参。[stream] 控流式。 */
data class ChatRequest(
    val model: String,
    val messages: List<ChatMessagePayload>,
    val tools: List<ToolDefinition> = emptyList(),
    val toolChoice: ToolChoice = ToolChoice.Auto,
    val temperature: Double = 0.4,
    val stream: Boolean = false,
    val maxTokens: Int? = null,
) {
    /** 构造完整请求 JSON。 */
    fun toJson(): JsonObject = buildJsonObject {
        put("model", model)
        putJsonArray("messages") { messages.forEach { add(it.toJson()) } }
        put("temperature", temperature)
        // A null maxTokens leaves the key out entirely rather than writing a JSON null.
        maxTokens?.let { put("max_tokens", it) }
        if (stream) {
            put("stream", true)
            // 让流式末尾返回 usage
            putJsonObject("stream_options") { put("include_usage", true) }
        }
        if (tools.isNotEmpty()) {
            putJsonArray("tools") { tools.forEach { add(it.toJson()) } }
            // Auto becomes the bare string "auto", while Required(name) becomes
            // {"type":"function","function":{"name":name}}; with an empty tool list neither is
            // sent, so toolChoice has no effect.
            put("tool_choice",
                when (val c = toolChoice) {
                    is ToolChoice.Auto -> JsonPrimitive("auto")
                    is ToolChoice.Required -> buildJsonObject {
                        put("type", "function")
                        putJsonObject("function") { put("name", c.name) }
                    }
                },
            )
        }
    }

    fun encodeToString(): String = dordarexJson.encodeToString(JsonObject.serializer(), toJson())
}
