/*
 * Fetches the channel's current model list over HTTP and turns it into DiscoveredModel entries.
 * fetch sends an authenticated GET with a 30-second timeout and lets ProbeJudge decide whether the
 * status and body are acceptable. Only then does it hand the decoded text to parse. parse keeps
 * live models it can classify, one per name, and sorts them by capability and then by name.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.DiscoveredModel
import dordarex.brain.capabilities.ProbeJudge
import dordarex.brain.capabilities.ProbeResult
import dordarex.protocol.dordarexJson
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.HttpHeaders
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import java.util.concurrent.CancellationException

/**
 * 取该渠道**此刻真实可用**的模型清单（OpenAI 兼容的 `GET {baseURL}/models`）。
 */
class ModelListClient(
    private val client: HttpClient,
    private val baseURL: String,
    private val apiKey: String,
) {
    /**
     * 清单。对同名模型取**版本号最大**的——接口把每个模型的历代版本全列出来。
     */
    suspend fun fetch(): List<DiscoveredModel> {
        val (status, bytes) = try {
            val resp = client.get(baseURL.trimEnd('/') + "/models") {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                timeout { requestTimeoutMillis = 30_000 }
            }
            resp.status.value to resp.bodyAsBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw LLMError.Network(e.message ?: e.toString())
        }
        val result = ProbeJudge.judge(status, bytes, null)
        // Any non-OK judgement becomes BadResponse carrying the judge's detail, so parse only ever
        // sees bodies that passed the probe.
        if (result.status != ProbeResult.Status.OK) {
            throw LLMError.BadResponse("模型列表：${result.detail}")
        }
        return parse(bytes.decodeToString())
    }

    companion object {
        /**
         * Sort key used in parse: text sorts first, then image, then video.
         */
        private val rank = mapOf(Capability.TEXT to 0, Capability.IMAGE to 1, Capability.VIDEO to 2)

        /** 按模型族（name）分组，取版本号最大的那个（版本字符串字典序，`260128` 胜 `260115`）。 */
        fun parse(body: String): List<DiscoveredModel> {
            class Kept(val version: String, val model: DiscoveredModel)

            // Bad JSON, a non-object root, or a missing or non-array "data" field all end in
            // BadResponse with an excerpt of the body.
            val data = try {
                (dordarexJson.parseToJsonElement(body) as? JsonObject)?.get("data") as? JsonArray
            } catch (_: Throwable) {
                null
            } ?: throw LLMError.BadResponse("模型列表读不懂：${OpenAIWire.errorExcerpt(body.encodeToByteArray())}")
            val newest = LinkedHashMap<String, Kept>()
            for (e in data) {
                val obj = e as? JsonObject ?: continue
                val id = string(obj, "id") ?: continue
                val name = string(obj, "name") ?: continue
                // Entries without a string id or name, and models whose status is Shutdown or
                // Retiring, are skipped silently.
                if (string(obj, "status") == "Shutdown" || string(obj, "status") == "Retiring") continue
                val types = strings(obj, "task_type")
                // A TextGeneration model counts as TEXT only if features holds a tools object.
                // Otherwise it falls through to the image and video checks, and is dropped if
                // neither matches.
                val (capability, imageInput) = when {
                    "TextGeneration" in types && (obj["features"] as? JsonObject)?.get("tools") is JsonObject -> {
                        val input = (obj["modalities"] as? JsonObject)?.let { strings(it, "input_modalities") } ?: emptyList()
                        Capability.TEXT to ("image" in input)
                    }
                    "TextToImage" in types -> Capability.IMAGE to false
                    "TextToVideo" in types || "MultimodalToVideo" in types -> Capability.VIDEO to false
                    else -> continue
                }
                val version = string(obj, "version") ?: ""
                val seen = newest[name]
                // A missing version is empty and loses to any versioned entry. On equal versions
                // the first one seen is kept.
                if (seen != null && seen.version >= version) continue
                // For example, name "m", version "260128" and id "m-260128" give the label "m
                // 260128".
                val label = if (version.isNotEmpty() && id.endsWith(version)) "$name $version" else name
                newest[name] = Kept(version, DiscoveredModel(id, label, capability, imageInput))
            }
            return newest.entries
                .sortedWith(compareBy({ rank[it.value.model.capability] ?: 9 }, { it.key }))
                .map { it.value.model }
        }

        /**
         * Numbers and booleans give null here, so they count as absent.
         */
        private fun string(obj: JsonObject, key: String): String? =
            (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        private fun strings(obj: JsonObject, key: String): List<String> =
            (obj[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.takeIf { s -> s.isString }?.contentOrNull }
                ?: emptyList()
    }
}
