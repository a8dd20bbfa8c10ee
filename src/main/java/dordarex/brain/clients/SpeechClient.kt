/*
 * Turns text into audio through one HTTP service described by a ServiceSpec. Both synthesize and
 * probe call send, hand the status and raw body to ProbeJudge.judge, and then require that audio
 * can be pulled from the body. synthesize throws LLMError.BadResponse on any failure. probe
 * reports every outcome as a ProbeResult and only lets coroutine cancellation escape. The client,
 * spec, key and clock are fixed at construction, so calls need no set order.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
import dordarex.brain.capabilities.AuthStyle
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
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * 把台词合成为语音。
 *
 * 回应可能是一整块 JSON，也可能是逐行的多块 JSON；音频在每块的 `data` 字段里以 base64 给出，
 * 这里负责把各块解码后拼回一段完整的音频。
 */
class SpeechClient(
    private val client: HttpClient,
    private val spec: ServiceSpec,
    private val apiKey: String,
    private val now: () -> String = ProbeJudge.defaultNow,
) {

    /** 返回一段 mp3 音频。 */
    suspend fun synthesize(text: String, speaker: String = defaultSpeaker): ByteArray {
        val (status, body) = send(text, speaker)
        // A null exception argument tells the judge the request completed, so only the status and
        // body are judged.
        val judged = ProbeJudge.judge(status, body, null, now)
        if (judged.status != ProbeResult.Status.OK) {
            throw LLMError.BadResponse("配音接口：${judged.detail}")
        }
        // An OK verdict alone is not enough: a body with no decodable data block still fails here.
        return audio(body)
            ?: throw LLMError.BadResponse("配音接口没有返回音频：${OpenAIWire.errorExcerpt(body)}")
    }

    /** 拿配音来探活：说一个字，看它回不回音频。 */
    suspend fun probe(): ProbeResult {
        return try {
            val (status, body) = send(text = "好", speaker = defaultSpeaker)
            val judged = ProbeJudge.judge(status, body, null, now)
            if (judged.status != ProbeResult.Status.OK) return judged
            // body 在，但没有一块带音频——通道通了、账号没开通 TTS。
            if (audio(body) == null) {
                return ProbeResult(
                    ProbeResult.Status.NOT_ENABLED, now(),
                    "接口没有返回音频：${OpenAIWire.errorExcerpt(body)}",
                )
            }
            ProbeResult(ProbeResult.Status.OK, now(), "通")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network error, is judged with no status and an empty
            // body, with the exception passed in.
            ProbeJudge.judge(null, ByteArray(0), e, now)
        }
    }

    // MARK: - 内部

    private suspend fun send(text: String, speaker: String): Pair<Int, ByteArray> {
        // 地址取自服务规格，不写死。
        val url = spec.baseURL
        // Wire shape: {"req_params":{"text","speaker","audio_params":{"format","sample_rate"}}}.
        val payload = dordarexJson.encodeToString(JsonObject.serializer(), buildJsonObject {
            putJsonObject("req_params") {
                put("text", text)
                put("speaker", speaker)
                // mp3，24kHz 采样。
                putJsonObject("audio_params") {
                    put("format", "mp3")
                    put("sample_rate", 24000)
                }
            }
        })

        val httpResponse = client.post(url) {
            // The headers depend on the spec's auth style, and the X-Api-Key style also sends its
            // resource id.
            when (val auth = spec.auth) {
                AuthStyle.Bearer -> header("Authorization", "Bearer $apiKey")
                is AuthStyle.XApiKey -> {
                    header("X-Api-Key", apiKey)
                    header("X-Api-Resource-Id", auth.resourceID)
                }
            }
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // The body is returned whatever the status, so callers can judge it and quote error
        // excerpts.
        return httpResponse.status.value to httpResponse.bodyAsBytes()
    }

    companion object {
        /** 默认音色。 */
        const val defaultSpeaker = "zh_female_vv_uranus_bigtts"

        /**
         * 从回应里取出音频字节。
         * 先把整个正文当一块 JSON 读 `data`，读不出就逐行读、把各块解码后按顺序拼起来；
         * 一块音频都没有就返回 null。
         */
        fun audio(body: ByteArray): ByteArray? {
            val text = body.decodeToString()
            // The whole body is tried first. If it parses as one block, its lines are never
            // examined.
            chunk(text)?.let { return it }
            val chunks = text.split('\n')
                .filter { it.isNotBlank() }
                .mapNotNull { chunk(it) }
            // For example, the lines {"data":"AAE="} and {"data":"Ag=="} fail as one document but
            // decode to [0,1] and [2], which join in order into [0,1,2].
            return chunks.takeIf { it.isNotEmpty() }?.fold(ByteArray(0)) { acc, b -> acc + b }
        }

        /** 一块回应的 `data` 字段，按标准 base64 解码；解析失败或为空时返回 null。 */
        private fun chunk(json: String): ByteArray? {
            return runCatching {
                val obj = dordarexJson.parseToJsonElement(json).jsonObject
                // Because runCatching is inline, this return exits chunk directly when there is no
                // data key.
                val data = obj["data"] ?: return null
                // Other cases also give null through getOrNull: a non-primitive data value or bad
                // base64 throws, and JSON null yields no content. An empty decode is dropped so
                // that blank blocks do not count as audio.
                data.jsonPrimitive.contentOrNull
                    ?.let { Base64.decode(it) }
                    ?.takeIf { it.isNotEmpty() }
            }.getOrNull()
        }
    }
}
