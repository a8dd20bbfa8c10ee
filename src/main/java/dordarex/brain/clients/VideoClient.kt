/*
 * Checks whether the video-generation service accepts this key by listing at most one existing
 * task, never creating one. The status and body, or the caught exception with an empty body, go to
 * ProbeJudge.judge with the injected clock, so every outcome becomes a ProbeResult.
 */
package dordarex.brain.clients

import dordarex.brain.capabilities.ProbeJudge
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.ServiceSpec
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsBytes
import java.util.concurrent.CancellationException

class VideoClient(
    private val client: HttpClient,
    private val spec: ServiceSpec,
    private val apiKey: String,
    val model: String,
    private val now: () -> String = ProbeJudge.defaultNow,
) {
    /** GET …/contents/generations/tasks?page_size=1 —— 只列任务，不创建任务。 */
    suspend fun probe(): ProbeResult {
        return try {
            val response = client.get {
                // trimEnd drops trailing slashes, so a base URL ending in / yields no double slash
                // before the path.
                url(spec.baseURL.trimEnd('/') + "/contents/generations/tasks")
                parameter("page_size", "1")
                header("Authorization", "Bearer $apiKey")
            }
            ProbeJudge.judge(response.status.value, response.bodyAsBytes(), null, now)
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown rather than turned into a failed probe result.
            throw e
        } catch (e: Exception) {
            ProbeJudge.judge(null, ByteArray(0), e, now)
        }
    }
}
