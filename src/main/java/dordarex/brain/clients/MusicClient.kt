/*
 * Generates instrumental tracks through a remote music-generation HTTP endpoint and checks whether
 * the configured key works. generateInstrumental posts a JSON request, rejects non-2xx statuses
 * and nonzero base_resp codes, then downloads the returned audio URL with a second request and
 * converts the reported duration from milliseconds to seconds. probe posts a body holding only the
 * model and sends the reply to the companion's judges. Both judges share one status_code table;
 * unmatched codes fall back to OK, FAILED or ProbeJudge.judgeAuthOnly. The injected now clock is
 * passed through to stamp every ProbeResult.
 */
package dordarex.brain.clients

import dordarex.brain.LLMError
import dordarex.brain.OpenAIWire
import dordarex.brain.capabilities.ProbeJudge
import dordarex.brain.capabilities.ProbeResult
import dordarex.protocol.dordarexJson
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * AI 配乐：包 MiniMax music-3.0 的纯音乐生成 [generateInstrumental] 与连通性测试 [probe]。
 *
 * **鉴权**：Bearer token + `Content-Type: application/json`。
 *
 * - MiniMax 的业务错误码放在 `base_resp`，非 2xx 响应也可能带——probe **必须 parse body** 才能区分原因。
 *
 * `generateInstrumental`：同端点不同字段——`prompt`（风格描述）+ `is_instrumental: true`
 * （纯音乐）+ `output_format: "url"`（拿到音频 URL 后立刻下载）。
 * 同步返回 `data.audio`（URL）+ `extra_info.music_duration`（**毫秒**）；`base_resp.status_code != 0`
 * 时抛出带 `status_msg` 的错误。凭据/网络错抛 [LLMError]。
 */
class MusicClient(
    private val client: HttpClient,
    private val baseURL: String,
    private val apiKey: String,
    private val model: String = "music-3.0",
    private val now: () -> String = ProbeJudge.defaultNow,
) {
    /** 生成结果：mp3 字节 + 时长（秒）。 */
    class Generated(val mp3: ByteArray, val durationSeconds: Double)

    /**
     * 用 [prompt] 当风格描述生成纯音乐，下载音频字节并把时长换算成秒。
     * HTTP 2xx 后仍要看 `base_resp.status_code`，非 0 即视为失败。
     */
    suspend fun generateInstrumental(prompt: String): Generated {
        /**
         * The audio settings are fixed: 44100 Hz sample rate, 128000 bitrate and mp3 format,
         * whatever the prompt is.
         */
        val body = buildJsonObject {
            put("model", model)
            put("prompt", prompt)
            put("is_instrumental", true)
            put("output_format", "url")
            putJsonObject("audio_setting") {
                put("sample_rate", 44100)
                put("bitrate", 128000)
                put("format", "mp3")
            }
        }
        val response = try {
            // Trimming trailing slashes gives exactly one separator, so a base ending in "/v1/" or
            // "/v1" both become "/v1/music_generation".
            client.post(baseURL.trimEnd('/') + "/music_generation") {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(dordarexJson.encodeToString(JsonObject.serializer(), body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Exceptions with a null message fall back to toString() so the error text is never
            // empty.
            throw LLMError.Network(e.message ?: e.toString())
        }
        /**
         * The body is read before the status check so the error excerpt below can include it.
         */
        val bytes = response.bodyAsBytes()
        if (response.status.value !in 200..299) {
            // The message is the numeric status followed directly by the excerpt, e.g. "502" plus
            // whatever errorExcerpt returns.
            throw LLMError.BadResponse(
                "${response.status.value}${OpenAIWire.errorExcerpt(bytes)}",
            )
        }
        /**
         * Any parse failure is reported as a missing audio link, including a valid JSON body that
         * is not an object, because jsonObject throws on it.
         */
        val root = try {
            dordarexJson.parseToJsonElement(bytes.decodeToString()).jsonObject
        } catch (e: Exception) {
            throw LLMError.BadResponse("音乐接口没有返回音频链接：${OpenAIWire.errorExcerpt(bytes)}")
        }
        val baseResp = root["base_resp"] as? JsonObject
        val statusCode = baseResp?.get("status_code")?.jsonPrimitive?.intOrNull
        /**
         * Only a present, integer, nonzero code fails here; a missing base_resp or a non-integer
         * code goes on to the audio check.
         */
        if (baseResp != null && statusCode != null && statusCode != 0) {
            // Without status_msg the message becomes e.g. "status 1008".
            val msg = baseResp["status_msg"]?.jsonPrimitive?.contentOrNull ?: "status $statusCode"
            throw LLMError.BadResponse(msg)
        }
        val audioUrl = (root["data"] as? JsonObject)?.get("audio")?.jsonPrimitive?.contentOrNull
        /**
         * Both a missing audio field and an empty string are rejected.
         */
        if (audioUrl.isNullOrEmpty()) {
            throw LLMError.BadResponse("音乐接口没有返回音频链接：${OpenAIWire.errorExcerpt(bytes)}")
        }
        val mp3 = try {
            // This plain GET sends no Authorization header, and its failures map to Network errors
            // like the first request's.
            client.get(audioUrl).bodyAsBytes()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw LLMError.Network(e.message ?: e.toString())
        }
        val millis = (root["extra_info"] as? JsonObject)
            ?.get("music_duration")?.jsonPrimitive?.doubleOrNull
        /**
         * A missing or non-numeric duration yields 0.0 seconds; 183500 ms becomes 183.5 s.
         */
        return Generated(mp3 = mp3, durationSeconds = (millis ?: 0.0) / 1000.0)
    }

    /**
     * 连通性测试：发只带 `model` 的请求。
     *  - 2xx：看 body 里的 base_resp，走 [judgeBaseResp]。
     *  - 非 2xx：先按 base_resp 的 status_code 判定，无/未知码再按 HTTP 状态由 [ProbeJudge.judgeAuthOnly] 兜底。
     *  - 网络异常同样交给 [ProbeJudge.judgeAuthOnly]。
     */
    suspend fun probe(): ProbeResult {
        return try {
            val response = client.post(baseURL.trimEnd('/') + "/music_generation") {
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(
                    dordarexJson.encodeToString(
                        JsonObject.serializer(),
                        buildJsonObject { put("model", model) },
                    )
                )
            }
            val status = response.status.value
            val body = response.bodyAsBytes()
            // 2xx replies go to the lenient base_resp judge, and every other status goes to the
            // error judge, which can still use the body's code.
            if (status in 200..299) judgeBaseResp(body, now) else judgeErrorResponse(status, body, now)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Transport failures have no status or body, so null and an empty array are passed
            // along with the exception.
            ProbeJudge.judgeAuthOnly(null, ByteArray(0), e, now)
        }
    }

    companion object {
        /**
         * runCatching turns bad JSON, a non-object root or a non-object base_resp into null, so
         * callers treat all of these as "no base_resp".
         */
        private fun baseResp(body: ByteArray): JsonObject? = runCatching {
            dordarexJson.parseToJsonElement(body.decodeToString()).jsonObject["base_resp"]?.jsonObject
        }.getOrNull()

        /**
         * MiniMax `status_code` 判定表：
         * 0/2013 → OK；1004 → UNAUTHORIZED；1008/2153 → NOT_ENABLED；
         * 无码或未知码返回 null（由上层兜底）。
         */
        private fun judgeCode(code: Int?, now: () -> String): ProbeResult? = when (code) {
            // Codes 0 and 2013 both count as OK, and the detail is just the code text, e.g.
            // "2013".
            0, 2013 -> ProbeResult(ProbeResult.Status.OK, now(), "$code")
            1004 -> ProbeResult(ProbeResult.Status.UNAUTHORIZED, now(), "key 无效（MiniMax 1004）")
            1008 -> ProbeResult(ProbeResult.Status.NOT_ENABLED, now(), "余额不足（MiniMax 1008）")
            2153 -> ProbeResult(ProbeResult.Status.NOT_ENABLED, now(), "接口不再对新用户开放（MiniMax 2153）")
            else -> null
        }

        /** 成功响应（HTTP 2xx）判定：body 无 base_resp 或无 status_code = 鉴权通过；否则走判定表，未知码 → FAILED。 */
        fun judgeBaseResp(body: ByteArray, now: () -> String = ProbeJudge.defaultNow): ProbeResult {
            // A 2xx reply without a readable base_resp or integer status_code counts as
            // authenticated.
            val baseResp = baseResp(body)
                ?: return ProbeResult(ProbeResult.Status.OK, now(), "鉴权通过（HTTP 200）")
            val code = baseResp["status_code"]?.jsonPrimitive?.intOrNull
                ?: return ProbeResult(ProbeResult.Status.OK, now(), "鉴权通过（HTTP 200）")
            val message = baseResp["status_msg"]?.jsonPrimitive?.contentOrNull
            // An unknown code such as 1002 gives FAILED with "MiniMax 1002" and the status_msg or
            // a fallback text appended with no separator.
            return judgeCode(code, now)
                ?: ProbeResult(ProbeResult.Status.FAILED, now(), "MiniMax $code${message ?: "没有错误说明"}")
        }

        /**
         * 错误响应判定：parse body → status_code 判定表；
         * 无/未知 code 再按 HTTP 状态走 [ProbeJudge.judgeAuthOnly]。
         */
        internal fun judgeErrorResponse(
            status: Int,
            body: ByteArray,
            now: () -> String = ProbeJudge.defaultNow,
        ): ProbeResult {
            // Any missing or unreadable code becomes null, so judgeCode returns null and the
            // HTTP-status fallback decides instead.
            val code = baseResp(body)?.get("status_code")?.jsonPrimitive?.intOrNull
            return judgeCode(code, now) ?: ProbeJudge.judgeAuthOnly(status, body, null, now)
        }
    }
}
