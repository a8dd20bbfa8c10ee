/*
 * Sends text-to-image requests to an OpenAI-style images endpoint and turns each reply into an
 * image link or a verdict. Both generate and probe call send, which returns the raw status and
 * body bytes, then pass them to ProbeJudge.judge before imageURL pulls out the first link.
 * generate throws LLMError when the verdict is not OK or no link is found, while probe turns every
 * non-cancellation exception into a judged ProbeResult.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
import dordarex.brain.capabilities.ProbeJudge
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.ServiceSpec
import dordarex.protocol.dordarexJson
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/** 出图接口客户端（端内）：请求 baseURL /images/generations，返回图片链接。 */
class ImageClient(
    private val client: HttpClient,
    private val spec: ServiceSpec,
    private val apiKey: String,
    private val model: String,
    private val now: () -> String = ProbeJudge.defaultNow,
) {
    /** 文生图 → 图片链接（失败抛 [LLMError]）。 */
    suspend fun generate(prompt: String, size: String): String {
        val (status, body) = send(prompt, size)
        // Passing null as the error means the transport succeeded. The status is judged before the
        // body is parsed, so an HTTP error is reported through the verdict detail rather than as a
        // missing link.
        val verdict = ProbeJudge.judge(status, body, null, now)
        if (verdict.status != ProbeResult.Status.OK) {
            throw LLMError.BadResponse("出图接口：${verdict.detail}")
        }
        // Only the first entry's url is used. An empty data array or a body that cannot be parsed
        // also ends here.
        return imageURL(body) ?: throw LLMError.BadResponse("出图接口没有返回图片链接：${OpenAIWire.errorExcerpt(body)}")
    }

    /** 测试探针：发一次出图请求并判定。 */
    suspend fun probe(): ProbeResult {
        val raw = try {
            // Uses the spec's minImageSize when it is set and 1024x1024 otherwise.
            send("一个简单的蓝色圆形", spec.minImageSize ?: "1024x1024")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the broad Exception catch below does not swallow
            // coroutine cancellation.
            throw e
        } catch (e: Exception) {
            // Transport failures are judged with no status and an empty body.
            return ProbeJudge.judge(null, ByteArray(0), error = e, now = now)
        }
        return try {
            val verdict = ProbeJudge.judge(raw.first, raw.second, null, now)
            // The link is only looked up on an OK verdict. Any other verdict is returned
            // unchanged.
            val url = if (verdict.status == ProbeResult.Status.OK) imageURL(raw.second) else null
            if (url != null) verdict.copy(detail = "通，样图：$url") else verdict
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ProbeJudge.judge(null, ByteArray(0), error = e, now = now)
        }
    }

    private suspend fun send(prompt: String, size: String): Pair<Int, ByteArray> {
        // Trailing slashes are trimmed, so a base URL ending in "/" still gives a single slash
        // before images.
        val response = client.post(spec.baseURL.trimEnd('/') + "/images/generations") {
            header(HttpHeaders.Authorization, "Bearer $apiKey")
            contentType(ContentType.Application.Json)
            setBody(
                dordarexJson.encodeToString(
                    JsonObject.serializer(),
                    buildJsonObject {
                        put("model", model)
                        put("prompt", prompt)
                        put("size", size)
                        // Requests a link instead of inline image data, because imageURL only
                        // reads data[0].url.
                        put("response_format", "url")
                        put("watermark", false)
                    },
                ),
            )
        }
        return response.status.value to response.bodyAsBytes()
    }

    /**
     * runCatching turns any parse or shape mismatch into null instead of an exception. This covers
     * non-JSON bytes, data that is not an array, and a url that is not a primitive.
     */
    private fun imageURL(body: ByteArray): String? = runCatching {
        dordarexJson.parseToJsonElement(body.decodeToString()).jsonObject["data"]
            ?.jsonArray?.firstOrNull()?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
    }.getOrNull()
}
