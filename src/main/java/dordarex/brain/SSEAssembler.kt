/*
 * Rebuilds one chat reply from a stream of SSE chunk JSON strings. Each chunk is passed to consume
 * in arrival order, which adds to the shared content, tool-call and usage state and returns any
 * text worth showing. response() is called after the last chunk and turns that state into a single
 * non-streamed ChatResponse. Use one instance per stream, because nothing resets the state.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Re-assembles an SSE delta stream into a plain ChatResponse. */
internal class SSEAssembler {
    private val content = StringBuilder()
    /**
     * Tool-call pieces are keyed by their stream index, and the sorted map puts them in index
     * order in response() whatever order they arrive in.
     */
    private val calls = sortedMapOf<Int, Entry>()
    private var usage: Usage? = null

    /** Returns the reasoning, content and tool-argument text carried by this delta, or null if there is none. */
    fun consume(json: String): String? {
        val obj = dordarexJson.parseToJsonElement(json).jsonObject
        (obj["usage"] as? JsonObject)?.let { usage = Usage.fromJson(it) }
        val choices = obj["choices"] as? JsonArray ?: return null
        // Only the first choice is read, and any other choices are ignored.
        val choice = choices.firstOrNull()?.jsonObject ?: return null
        val delta = choice["delta"] as? JsonObject ?: return null
        val visible = StringBuilder()
        // Reasoning text is shown to the caller but never stored, so it does not appear in
        // response().
        delta["reasoning_content"]?.jsonPrimitive?.contentOrNull?.let { visible.append(it) }
        delta["content"]?.jsonPrimitive?.contentOrNull?.let {
            content.append(it)
            visible.append(it)
        }
        (delta["tool_calls"] as? JsonArray)?.forEach { element ->
            val call = element.jsonObject
            // A missing index counts as 0, so pieces without an index merge into one call.
            val index = call["index"]?.jsonPrimitive?.intOrNull ?: 0
            val entry = calls.getOrPut(index) { Entry() }
            // Empty ids and names are skipped so that later pieces cannot blank out a value that
            // has already been set.
            call["id"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotEmpty()) entry.id = it }
            (call["function"] as? JsonObject)?.let { function ->
                function["name"]?.jsonPrimitive?.contentOrNull?.let { if (it.isNotEmpty()) entry.name = it }
                function["arguments"]?.jsonPrimitive?.contentOrNull?.let {
                    entry.arguments.append(it)
                    visible.append(it)
                }
            }
        }
        // Returns null when the chunk had nothing visible, for example a chunk that carries only
        // usage.
        return visible.toString().ifEmpty { null }
    }

    fun response(): ChatResponse {
        val toolCalls = calls.map { (index, entry) ->
            ToolCallPayload(id = entry.id.ifEmpty { "call_$index" }, name = entry.name, argumentsJSON = entry.arguments.toString())
        }
        return ChatResponse(
            choices = listOf(
                ChatResponse.Choice(
                    ChatMessagePayload(
                        role = "assistant",
                        content = content.toString().ifEmpty { null },
                        toolCalls = toolCalls.ifEmpty { null }
                    )
                )
            ),
            usage = usage
        )
    }

    private class Entry(var id: String = "", var name: String = "", val arguments: StringBuilder = StringBuilder())
}
