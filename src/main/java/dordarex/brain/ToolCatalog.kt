/*
 * Builds tool definitions from the bundled schema/tools.json text, whose top level must be a JSON
 * array. A lookup by name scans that list.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

object ToolCatalog {
    class CatalogError(message: String) : Exception(message)

    @Throws(CatalogError::class)
    fun all(): List<ToolDefinition> {
        val raw = ProtocolFiles.files["schema/tools.json"]
            ?: throw CatalogError("缺 protocol/schema/tools.json")
        val tools = dordarexJson.parseToJsonElement(raw).jsonArray
        return tools.map { ToolDefinition.fromJson(it.jsonObject) }
    }

    /**
     * Each lookup reparses the whole file, and the first match wins when names repeat.
     */
    fun tool(named: String): ToolDefinition =
        all().firstOrNull { it.name == named }
            ?: throw CatalogError("没有这个工具：$named")
}
