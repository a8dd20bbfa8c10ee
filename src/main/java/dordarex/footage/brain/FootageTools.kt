/*
 * Parses schema/tools.json from FootageFiles into ToolDefinition objects, expecting a top-level
 * JSON array. tool calls all, so each lookup re-reads and re-parses the whole catalog.
 */
package dordarex.footage.brain

import dordarex.brain.ToolDefinition
import dordarex.footage.FootageFiles
import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * 素材模式的工具定义，从 `schema/tools.json` 读出。
 */
object FootageTools {
    class CatalogError(message: String) : Exception(message)

    @Throws(CatalogError::class)
    fun all(): List<ToolDefinition> {
        val text = FootageFiles.files["schema/tools.json"]
            ?: throw CatalogError("缺 schema/tools.json")
        return dordarexJson.parseToJsonElement(text).jsonArray.map {
            ToolDefinition.fromJson(it.jsonObject)
        }
    }

    /** 按名取工具；没有就报错。 */
    fun tool(named: String): ToolDefinition {
        // If names repeat, the first match wins; an absent name throws CatalogError rather than
        // returning null.
        return all().firstOrNull { it.name == named }
            ?: throw CatalogError("没有这个工具：$named")
    }
}
