/*
 * Converts one tool call between the wire JSON shape and a flat Kotlin value, and decodes its
 * arguments text into a typed object. On the wire, the name and arguments sit inside a nested
 * "function" object beside the id. fromJson accepts the arguments either as a JSON string or as an
 * inline JSON value, and stores both as text.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

data class ToolCallPayload(
    val id: String,
    val name: String,
    val argumentsJSON: String,
) {
    /**
     * The arguments are written as a JSON string, not as a nested object, so passing the output
     * back through fromJson yields the same argumentsJSON text.
     */
    fun toJson(): kotlinx.serialization.json.JsonObject = kotlinx.serialization.json.buildJsonObject {
        put("id", id)
        put("type", "function")
        putJsonObject("function") {
            put("name", name)
            put("arguments", argumentsJSON)
        }
    }

    /**
     * Text that does not match T makes this throw a SerializationException, which is the exception
     * ToolCallRetry catches.
     */
    inline fun <reified T> decodeArguments(): T =
        dordarexJson.decodeFromString(argumentsJSON)

    companion object {
        @OptIn(ExperimentalUuidApi::class)
        fun fromJson(
            o: kotlinx.serialization.json.JsonObject,
            fallbackID: String = Uuid.random().toString(),
        ): ToolCallPayload {
            val function = o["function"]?.jsonObject
                ?: error("tool call 缺 function")
            // A string primitive yields its content. An object or array is re-serialized, so
            // {"a":1} stays {"a":1}. A missing key becomes "{}".
            val args = when (val e = function["arguments"]) {
                is JsonPrimitive -> e.content
                null -> "{}"
                else -> e.toString()
            }
            return ToolCallPayload(
                // an empty id counts as missing
                id = o["id"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotEmpty() } ?: fallbackID,
                name = function["name"]?.jsonPrimitive?.content ?: "",
                argumentsJSON = args,
            )
        }
    }
}
