/*
 * Drives AccountProber against a MockEngine chat endpoint whose answer depends on three things:
 * the Authorization header, the model named in the body, and whether the body carries an image.
 * The tests read the text probe's status and detail, plus the per-model vision map, from report().
 * They also call ProbeJudge.judgeAuthOnly directly for status-code verdicts.
 */
package dordarex.brain.capabilities

import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Ktor picks its logger from android.os.Build, which needs the Android runtime.
@RunWith(RobolectricTestRunner::class)
class AccountProberTest {
    private val account = Account("a1", VendorID.CUSTOM, "本地", textBaseURL = "http://localhost/v1")

    /** 假的对话端：按请求里的模型名和有没有图作答。 */
    private val client = HttpClient(MockEngine { request ->
        val body = String(request.body.toByteArray())
        // A vision check is recognised by an image_url part anywhere in the request body.
        val image = body.contains("image_url")
        val json = headersOf(HttpHeaders.ContentType, "application/json")
        fun reply(text: String) = respond("""{"choices":[{"message":{"role":"assistant","content":"$text"}}]}""", HttpStatusCode.OK, json)
        when {
            // Branches are tried in order. A wrong key beats every model rule; next, model gone
            // gets 404 model_not_found; next, model blind refuses images with 400.
            request.headers[HttpHeaders.Authorization] != "Bearer good-key" -> respond("{}", HttpStatusCode.Unauthorized, json)
            body.contains("\"model\":\"gone\"") -> respond("""{"error":{"code":"model_not_found"}}""", HttpStatusCode.NotFound, json)
            body.contains("\"model\":\"blind\"") && image -> respond("""{"error":"image input unsupported"}""", HttpStatusCode.BadRequest, json)
            // Other image requests get 红 and plain text gets a think block before 好. The expected
            // detail shows only 好, so the prober drops the think block.
            image -> reply("红")
            else -> reply("<think>嗯</think>好")
        }
    })

    private fun probe(key: String, models: List<String>) = runBlocking {
        // now is pinned to t so timestamps in the report are fixed.
        AccountProber(client, account, key, models, now = { "t" }).report()
    }

    @Test
    fun textProbeJudgesEveryModelAndItsVision() {
        val report = probe("good-key", listOf("seeing", "blind"))
        val text = report.probes.getValue(Capability.TEXT)
        assertEquals(ProbeResult.Status.OK, text.status)
        // Each model adds its text reply and then its vision verdict, with full-width semicolons
        // between. A refused image shows the HTTP status and the raw error body.
        assertEquals("seeing：好；会看图（红）；blind：好；不会看图（HTTP 400：{\"error\":\"image input unsupported\"}）", text.detail)
        assertEquals(mapOf("seeing" to true, "blind" to false), report.vision)
    }

    @Test
    fun wrongKeyAndMissingModelGetTheirOwnVerdicts() {
        assertEquals(ProbeResult.Status.UNAUTHORIZED, probe("bad-key", listOf("seeing")).probes.getValue(Capability.TEXT).status)
        // A 404 with model_not_found maps to NOT_ENABLED, not FAILED.
        assertEquals(ProbeResult.Status.NOT_ENABLED, probe("good-key", listOf("gone")).probes.getValue(Capability.TEXT).status)
        // The auth-only judge lets an unmatched 4xx through but not a retired endpoint or a 5xx.
        assertEquals(ProbeResult.Status.OK, ProbeJudge.judgeAuthOnly(404, ByteArray(0), null).status)
        assertEquals(ProbeResult.Status.NOT_ENABLED, ProbeJudge.judgeAuthOnly(410, ByteArray(0), null).status)
        assertEquals(ProbeResult.Status.FAILED, ProbeJudge.judgeAuthOnly(502, ByteArray(0), null).status)
    }
}
