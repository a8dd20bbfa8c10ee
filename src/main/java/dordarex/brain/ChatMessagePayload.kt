/*
 * Models one chat message and converts it to and from the JSON of a chat-completions request.
 * toJson writes the role, then content as a plain string or, when images are present, as an array
 * of text and image_url parts, then any tool calls and the tool call id. fromJson reads a response
 * message back and flattens array content into one string. The companion factories fix the role
 * and turn an empty image list into null, so plain messages keep string content.
 */
package dordarex.brain

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * **定义**：一条 OpenAI Chat 消息（多态角色）。
 *
 * 文本消息只填 [content]；assistant 发起工具调用时只填 [toolCalls]；
 * 工具结果消息只填 [toolCallID] + [content]。
 * 当消息带图时，序列化出的 `content` 是数组：先是 [content] 文本，再依次是每张图的
 * caption 与图片本身。
 *
 * @property images 本轮携带的配图；非空时输出多模态 `content` 数组
 *
 * Kotlin 端走 `JsonElement` 手工序列化：content 既可能是 `String`、也可能是数组或缺省。
 */
data class ChatMessagePayload(
    val role: String,
    val content: String? = null,
    val toolCalls: List<ToolCallPayload>? = null,
    val toolCallID: String? = null,
    val images: List<ChatImage>? = null,
) {
    /**
     * 输出为 [JsonObject]；为 null 的字段不写出。
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun toJson(): JsonObject = buildJsonObject {
        put("role", role)
        val passedImages = images
        // Both null and an empty list take the plain-string branch, so an empty image list never
        // yields an empty content array.
        if (passedImages != null && passedImages.isNotEmpty()) {
            // 多模态形态：content 改写为 OpenAI 数组形态。
            put("content", buildJsonArray {
                // The message text part is skipped when null or empty; e.g. user("", [img]) with
                // caption "a" gives the parts [text "a", image_url].
                if (!content.isNullOrEmpty()) {
                    add(buildJsonObject {
                        put("type", "text")
                        put("text", content)
                    })
                }
                for (image in passedImages) {
                    // Each image adds an optional caption part before its image part, so the array
                    // keeps the order of images.
                    if (image.caption.isNotEmpty()) {
                        add(buildJsonObject {
                            put("type", "text")
                            put("text", image.caption)
                        })
                    }
                    add(buildJsonObject {
                        put("type", "image_url")
                        put("image_url", buildJsonObject {
                            // The JPEG bytes are embedded inline as a base64 data URL.
                            put("url", "data:image/jpeg;base64," + Base64.Default.encode(image.jpeg))
                        })
                    })
                }
            })
        } else content?.let { put("content", it) }
        // Tool calls are written in list order; a non-null but empty list still writes an empty
        // tool_calls array.
        toolCalls?.let { calls ->
            put("tool_calls", buildJsonArray {
                for (call in calls) add(call.toJson())
            })
        }
        toolCallID?.let { put("tool_call_id", it) }
    }

    companion object {
        /**
         * 从 [JsonObject] 还原一条消息。
         *
         * @param o 来源 `choices[0].message`
         */
        fun fromJson(o: JsonObject): ChatMessagePayload {
            // content 既可能是 String 也可能是 [{"type":"text","text":"..."}]
            val contentStr: String? = when (val c = o["content"]) {
                // A missing key or a JSON null gives null content; array parts without a text
                // field, such as image parts, are dropped and the rest are joined with no
                // separator, so [text "a", image, text "b"] becomes "ab".
                null -> null
                is JsonPrimitive -> c.contentOrNull
                is JsonArray -> c.mapNotNull {
                    (it as? JsonObject)?.get("text")?.jsonPrimitive?.contentOrNull
                }.joinToString(separator = "")
                else -> null
            }

            // A tool_calls value that is not an array counts as absent; each element must be an
            // object, or jsonObject throws.
            val toolCallsArr = o["tool_calls"] as? JsonArray
            // 缺少 id 的工具调用按位置兜底为 "call_<下标>"
            val toolCalls = toolCallsArr?.mapIndexed { idx, el ->
                ToolCallPayload.fromJson(el.jsonObject, "call_$idx")
            }
            // A missing role defaults to assistant; images are never read back, so a round trip
            // through toJson and fromJson drops them.
            return ChatMessagePayload(
                role = o["role"]?.jsonPrimitive?.contentOrNull ?: "assistant",
                content = contentStr,
                toolCalls = toolCalls,
                toolCallID = o["tool_call_id"]?.jsonPrimitive?.contentOrNull,
            )
        }

        /// 构造 system 消息。
        fun system(text: String): ChatMessagePayload =
            ChatMessagePayload(role = "system", content = text)

        /// 构造 user 消息；[images] 非空时走多模态 `content` 数组。
        fun user(text: String, images: List<ChatImage> = emptyList()): ChatMessagePayload =
            ChatMessagePayload(role = "user", content = text, images = images.ifEmpty { null })

        /// 构造 assistant 文本消息。
        fun assistant(text: String): ChatMessagePayload =
            ChatMessagePayload(role = "assistant", content = text)

        /// 构造 assistant 工具调用消息。
        fun assistantToolCall(call: ToolCallPayload): ChatMessagePayload =
            ChatMessagePayload(role = "assistant", toolCalls = listOf(call))

        /// 构造 tool 结果消息；[images] 非空时走多模态 `content` 数组。
        fun toolResult(callID: String, content: String, images: List<ChatImage> = emptyList()): ChatMessagePayload =
            ChatMessagePayload(
                role = "tool",
                content = content,
                toolCallID = callID,
                images = images.ifEmpty { null },
            )
    }
}
