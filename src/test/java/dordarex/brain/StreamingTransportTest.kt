/*
 * Feeds StreamingTransport a canned server-sent-event body through Ktor's MockEngine. It checks
 * that the streamed fragments are put back together into one ChatResponse, with its tool call and
 * usage. The mock also captures the outgoing body, so the test can confirm that streaming and the
 * tool list were requested.
 */
package dordarex.brain

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Ktor picks its logger from android.os.Build, which needs the Android runtime.
@RunWith(RobolectricTestRunner::class)
class StreamingTransportTest {
    @Test
    fun streamedToolCallIsAssembled() = runBlocking {
        // The tool call is split across two chunks with the same index 0. The second chunk has an
        // empty id and no name, so the id and name must come from the first chunk while the
        // arguments are appended. The last chunk has no choices and carries only usage.
        val chunks = listOf(
            """{"choices":[{"delta":{"reasoning_content":"想想"}}]}""",
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"call_1","function":{"name":"ask_user","arguments":"{\"quest"}}]}}]}""",
            """{"choices":[{"delta":{"tool_calls":[{"index":0,"id":"","function":{"arguments":"ion\":\"给谁看？\"}"}}]}}]}""",
            """{"choices":[],"usage":{"prompt_tokens":12,"completion_tokens":3}}""",
        )
        // Each chunk is framed as an SSE event, with a data: prefix and a blank line after it, and
        // the stream ends with the [DONE] marker.
        val body = chunks.joinToString("") { "data: $it\n\n" } + "data: [DONE]\n\n"
        var sent = ""
        val client = HttpClient(MockEngine { request ->
            sent = String(request.body.toByteArray())
            respond(body, HttpStatusCode.OK, headersOf(HttpHeaders.ContentType, "text/event-stream"))
        })
        val deltas = mutableListOf<String>()
        // The trailing lambda gets each fragment as it arrives, in arrival order, including
        // reasoning content and argument pieces.
        val response = StreamingTransport(client, ProviderConfig("本地", "http://localhost/v1/", "m"), "k") { deltas += it }
            .send(ChatRequest("m", listOf(ChatMessagePayload.user("问")), listOf(ToolCatalog.tool("ask_user"))))

        // Joining the argument fragments {"quest and ion":"给谁看？"} gives the whole JSON object.
        assertEquals(ToolCallPayload("call_1", "ask_user", """{"question":"给谁看？"}"""), response.firstToolCall)
        assertEquals(Usage(12, 3), response.usage)
        assertEquals(listOf("想想", """{"quest""", """ion":"给谁看？"}"""), deltas)
        // The request body must ask for streaming and list the tool in function-tool form.
        assertTrue(sent.contains(""""stream":true"""))
        assertTrue(sent.contains(""""tools":[{"type":"function","function":{"name":"ask_user""""))
    }
}
