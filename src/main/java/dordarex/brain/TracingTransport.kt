package dordarex.brain

import dordarex.protocol.dordarexJson
import dordarex.session.SessionError
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.time.TimeSource

/**
 * [LLMTransport] decorator that writes one JSON object per model round-trip:
 * the request (image count instead of image data) and the response (text,
 * first tool call, finish reason, usage, latency). A failure is traced as the
 * request plus an `error` field, then rethrown.
 *
 * [sink] receives one complete JSON line per record.
 */
public class TracingTransport(
    private val inner: LLMTransport,
    private val sink: (String) -> Unit,
    // Injected so callers/tests can pin the timestamp.
    private val now: () -> String,
) : LLMTransport {

    @Throws(SessionError.TrialExhausted::class)
    override suspend fun send(request: ChatRequest): ChatResponse {
        // Elapsed time comes from the monotonic clock; the wall-clock `at`
        // value is injected through [now].
        val mark = TimeSource.Monotonic.markNow()
        // Built once before the call so the success and failure records share the same request
        // fields and `at` value; an exception from describe or now is not traced.
        val requestFields = describe(request)
        try {
            val response = inner.send(request)
            // If sink throws here, the catch below also writes an error record and rethrows, so
            // the response is not returned.
            emit(
                buildJsonObject {
                    for ((key, value) in requestFields) put(key, value)
                    // Whole milliseconds divided by 1000.0, so 1234 ms is recorded as 1.234 and
                    // sub-millisecond time is dropped.
                    put("seconds", mark.elapsedNow().inWholeMilliseconds / 1000.0)
                    response.text?.let { put("response_text", it) }
                    // Only the first tool call is written out; the total count is written below.
                    response.firstToolCall?.let { call ->
                        putJsonObject("response_tool") {
                            put("name", call.name)
                            put("arguments", call.argumentsJSON)
                        }
                    }
                    response.finishReason?.let { put("finish_reason", it) }
                    // Only recorded when the model returned more than one call.
                    response.toolCallCount.takeIf { it > 1 }?.let { put("tool_calls", it) }
                    response.usage?.let { usage ->
                        putJsonObject("usage") {
                            put("prompt", usage.promptTokens)
                            put("completion", usage.completionTokens)
                        }
                    }
                },
            )
            return response
        } catch (e: Exception) {
            emit(
                buildJsonObject {
                    for ((key, value) in requestFields) put(key, value)
                    put("seconds", mark.elapsedNow().inWholeMilliseconds / 1000.0)
                    put("error", e.toString())
                },
            )
            throw e
        }
    }

    private fun describe(request: ChatRequest): JsonObject = buildJsonObject {
        put("at", now())
        put("model", request.model)
        // Null fields are left out rather than written as null, here and in each message below.
        request.maxTokens?.let { put("max_tokens", it) }
        putJsonArray("tools") {
            for (tool in request.tools) add(tool.name)
        }
        putJsonArray("messages") {
            for (message in request.messages) {
                add(
                    buildJsonObject {
                        put("role", message.role)
                        message.content?.let { put("content", it) }
                        // Image count only, not the image data.
                        message.images?.let { put("images", it.size) }
                        message.toolCalls?.let { calls ->
                            putJsonArray("tool_calls") {
                                for (call in calls) {
                                    add(
                                        buildJsonObject {
                                            put("name", call.name)
                                            put("arguments", call.argumentsJSON)
                                        },
                                    )
                                }
                            }
                        }
                        message.toolCallID?.let { put("tool_call_id", it) }
                    },
                )
            }
        }
    }

    // One JSON line per event.
    private fun emit(record: JsonObject) {
        // Each record is encoded on its own, and sink is called once per record; no newline is
        // added here.
        sink(dordarexJson.encodeToString(JsonObject.serializer(), record))
    }

    public companion object {
        /** Writes an arbitrary record of flat values and nested maps to [sink]. */
        public fun record(sink: (String) -> Unit, fields: Map<String, Any?>) {
            sink(
                dordarexJson.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject { putFields(fields) },
                ),
            )
        }

        // Non-string keys and null values are skipped; unknown types are stringified.
        private fun JsonObjectBuilder.putFields(fields: Map<*, *>) {
            for ((key, value) in fields) {
                val rawKey = key as? String ?: continue
                // Float, Short, lists and other types fall through to toString, so 1.5f is written
                // as the string "1.5".
                when (value) {
                    null -> {}
                    is String -> put(rawKey, value)
                    is Boolean -> put(rawKey, value)
                    is Int -> put(rawKey, value)
                    is Long -> put(rawKey, value)
                    is Double -> put(rawKey, value)
                    is Map<*, *> -> putJsonObject(rawKey) { putFields(value) }
                    else -> put(rawKey, value.toString())
                }
            }
        }
    }
}
