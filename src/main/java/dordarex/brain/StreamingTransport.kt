/*
 * Sends a chat request as a streaming call and turns the server-sent event stream into live text
 * plus one final response. Auth failures and other non-2xx statuses become LLMError values. Each
 * data payload goes to an SSEAssembler, and every non-empty delta it returns is passed to onDelta
 * as it arrives. The full ChatResponse is read from the assembler only after the stream ends.
 */
package dordarex.brain

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readUTF8Line
import java.util.concurrent.CancellationException

/**
 * Streaming transport. Sends `stream: true` and pipes each SSE chunk's content
 * delta to [onDelta] as it arrives. The full assembled [ChatResponse] is
 * returned at the end.
 */
class StreamingTransport(
    private val client: HttpClient,
    private val config: ProviderConfig,
    private val apiKey: String,
    /** Called for each non-empty content delta. */
    internal val onDelta: (String) -> Unit,
) : LLMTransport {

    override suspend fun send(request: ChatRequest): ChatResponse {
        val assembler = SSEAssembler()
        try {
            client.preparePost {
                url(config.chatCompletionsURL)
                header(HttpHeaders.Authorization, "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                // The copy forces stream = true whatever the caller's request holds.
                setBody(request.copy(stream = true).encodeToString())
            }.execute { response ->
                val status = response.status.value
                if (status == 401 || status == 403) throw LLMError.Unauthorized
                if (status !in 200..299) {
                    val body = response.bodyAsBytes()
                    throw LLMError.BadResponse(
                        "HTTP $status：${OpenAIWire.errorExcerpt(body)}",
                        status,
                    )
                }
                val channel: ByteReadChannel = response.bodyAsChannel()
                while (true) {
                    val line = channel.readUTF8Line() ?: break
                    // Blank lines, comment lines and event: lines carry no payload and are
                    // skipped.
                    if (!line.startsWith("data:")) continue
                    val payload = line.removePrefix("data:").trim()
                    // Exits only the execute block; send still returns the assembled response
                    // below.
                    if (payload == "[DONE]") return@execute
                    val delta = assembler.consume(payload)
                    if (!delta.isNullOrEmpty()) onDelta(delta)
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown unchanged so coroutine cancellation is not reported as a network failure.
            throw ce
        } catch (le: LLMError) {
            // Lets Unauthorized and BadResponse from inside execute reach the caller as they are.
            throw le
        } catch (t: Exception) {
            // Any other failure, such as an I/O error mid-stream, becomes Network, using the
            // exception's string when it has no message.
            throw LLMError.Network(t.message ?: t.toString())
        }
        return assembler.response()
    }
}
