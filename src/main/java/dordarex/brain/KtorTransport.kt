package dordarex.brain

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsBytes
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType

import java.util.concurrent.CancellationException

/**
 * The network transport backed by Ktor: POST JSON, Bearer auth, the OpenAI-compatible wire via
 * [OpenAIWire], typed errors, and cancellation left untransformed.
 */
internal class KtorTransport(
    private val client: HttpClient,
    private val config: ProviderConfig,
    private val apiKey: String,
) : LLMTransport {

    /**
     * A typed LLMError thrown while sending passes through unchanged. Any other send failure
     * becomes Network. Failures while reading the body escape unmapped.
     */
    override suspend fun send(request: ChatRequest): ChatResponse {
        // Only sending the request is mapped to a network error; reading and decoding the body are not.
        val response = try {
            client.post {
                method = HttpMethod.Post
                url(config.chatCompletionsURL)
                header("Authorization", "Bearer $apiKey")
                contentType(ContentType.Application.Json)
                setBody(request.encodeToString())
            }
        } catch (e: CancellationException) {
            throw e // Rethrown as is; never mislabeled as a network error.
        } catch (e: LLMError) {
            // Already typed, so it is not rewrapped as Network.
            throw e
        } catch (e: Exception) {
            // Some exceptions carry a null message; toString still gives the type name.
            throw LLMError.Network(e.message ?: e.toString())
        }
        // The status is passed on so that decode, not this method, decides whether the response is
        // an error.
        return OpenAIWire.decode(response.status.value, response.bodyAsBytes())
    }
}
