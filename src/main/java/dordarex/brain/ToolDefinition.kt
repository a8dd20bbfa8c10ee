/*
 * Converts a tool definition to and from the OpenAI function-tool JSON shape. toJson nests name,
 * description and the schema under "function" beside "type": "function". fromJson reads back only
 * the "function" object and ignores the outer "type".
 */
package dordarex.brain

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 一个工具的定义，即 OpenAI 的 `{"type":"function","function":{name,description,parameters}}`。
 * [parameters] 是 JSON Schema，原样往返。
 */
data class ToolDefinition(
    val name: String,
    val description: String,
    val parameters: JsonObject,
) {
    /**
     * The schema object is stored as given and is not checked, so any JsonObject round-trips
     * unchanged.
     */
    fun toJson(): JsonObject = buildJsonObject {
        put("type", "function")
        putJsonObject("function") {
            put("name", name)
            put("description", description)
            put("parameters", parameters)
        }
    }

    companion object {
        /** error() throws IllegalStateException when "function" or its name is missing. */
        fun fromJson(o: JsonObject): ToolDefinition {
            // A "function" value that is not a JSON object makes jsonObject throw, which is a
            // different error from the one raised when the key is absent.
            val function = o["function"]?.jsonObject ?: error("tool 缺 function")
            // A missing description becomes "", and missing parameters become an empty object, so
            // toJson later writes both keys anyway.
            return ToolDefinition(
                name = function["name"]?.jsonPrimitive?.content ?: error("tool 缺 name"),
                description = function["description"]?.jsonPrimitive?.content ?: "",
                parameters = function["parameters"]?.jsonObject ?: JsonObject(emptyMap()),
            )
        }
    }
}
