/*
 * Runs the Android networking stack end to end against a local Python server that speaks the
 * vendor APIs. withVendorStandIn starts that server on port 0, reads the base URL from its first
 * line of output, and kills the process afterwards. StandInAccount hands a fixed account, key and
 * model binding to EditingSession. One test walks a talk project from goal, through topics and
 * brief, to a reviewed plan. The other checks the model list, the account probe, and each media
 * client's probe and generation against the same server.
 */
package dordarex.brain

import dordarex.android.net.AndroidTransportFactory
import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.AccountProber
import dordarex.brain.capabilities.AuthStyle
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.ServiceSpec
import dordarex.brain.capabilities.VendorID
import dordarex.brain.clients.ImageClient
import dordarex.brain.clients.ModelListClient
import dordarex.brain.clients.MusicClient
import dordarex.brain.clients.SpeechClient
import dordarex.brain.clients.VideoClient
import dordarex.protocol.BriefLine
import dordarex.session.AccountStore
import dordarex.session.EditingSession
import dordarex.session.FixedPerception
import dordarex.session.MemoryBlobs
import dordarex.session.MemoryProjects
import dordarex.session.talkProject
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs [body] against `python3 stubs/vendor.py 0`, given the base URL it prints; stops it after. */
fun <T> withVendorStandIn(body: (String) -> T): T {
    // Port 0 lets the server pick a free port. Stderr is merged into stdout, so the first line
    // read is whatever the process prints first.
    val process = ProcessBuilder("python3", "stubs/vendor.py", "0").redirectErrorStream(true).start()
    try {
        // readLine blocks until the server prints a line, and body gets that line without its
        // newline.
        return body(process.inputStream.bufferedReader().readLine())
    } finally {
        // This runs whether body returns or throws, so a failed assertion does not leave the
        // server running.
        process.destroy()
    }
}

/** One custom-vendor account whose base URL is the stand-in, bound to both roles. */
class StandInAccount(baseURL: String, model: String = "standin-chat-260128", private val key: String = "sk-local") : AccountStore {
    /**
     * The binding below refers to this account by its id a1.
     */
    val account = Account("a1", VendorID.CUSTOM, "本地", textBaseURL = baseURL)
    private val binding = RoleBinding("a1", model)
    override fun accounts(): List<Account> = listOf(account)
    /**
     * The same binding fills both Bindings slots.
     */
    override fun bindings(): Bindings = Bindings(binding, binding)
    /**
     * Every account id gets the same key, and the setters and save do nothing, so nothing the
     * session writes is kept.
     */
    override fun apiKey(accountID: String): String? = key
    override fun setAPIKey(accountID: String, key: String) {}
    override fun removeAccount(accountID: String) {}
    override fun save(accounts: List<Account>, bindings: Bindings) {}
}

// Ktor picks its logger from android.os.Build, which needs the Android runtime.
@RunWith(RobolectricTestRunner::class)
class VendorStandInTest {
    /**
     * One OkHttp client is shared by the transport factory and every capability client in these
     * tests.
     */
    private val client = HttpClient(OkHttp)
    /**
     * Each call writes the model log to a fresh temp file.
     */
    private fun transports() = AndroidTransportFactory(File.createTempFile("model-log", ".jsonl"), client)

    @Test
    fun talkProjectGoesFromGoalThroughBriefToReviewedPlan() = withVendorStandIn { url ->
        runBlocking {
            val blobs = MemoryBlobs()
            val s = EditingSession(
                talkProject(), MemoryProjects(), blobs, FixedPerception(blobs), transports(),
                StandInAccount("$url/v1"), { _, _, _ -> null }, profile = DirectorProfile.load(),
            )
            s.start()

            // This goal asks for two pieces and must leave the session in TopicsReady; any other
            // state makes the cast throw ClassCastException.
            s.submitGoal("切成两条")
            val topics = (s.state.value as EditingSession.State.TopicsReady).topics
            assertEquals(listOf(listOf(0, 1, 2, 3), listOf(4, 5, 6, 7)), topics.map { it.brief.scriptDraft.single().sentences })

            // The second goal asks for ten seconds and moves the session to BriefReady, with
            // targetDurationSeconds recorded as 10.
            s.submitGoal("剪成十秒，讲清楚重点")
            val brief = (s.state.value as EditingSession.State.BriefReady).brief
            assertEquals(10, brief.targetDurationSeconds)
            assertEquals(listOf(BriefLine("src-a", listOf(0, 1, 2, 3), "开场")), brief.scriptDraft)

            // Approving the brief must end in Ready, with a proposed plan over sentences 0 through
            // 3 of src-a and a title card taken from sentence 0.
            s.approveBrief()
            val ready = s.state.value as EditingSession.State.Ready
            assertEquals(listOf("src-a" to (0..3)), ready.plan.proposed!!.map { it.sourceID to (it.startSentence..it.endSentence) })
            assertEquals("第0句说的话", ready.plan.titleCard!!.text)
            // The note doubles as the assertion message, so a failure shows what the session said.
            assertTrue(ready.note, ready.note.startsWith("照方案排好了"))
            // Every streamed answer carried its usage in the last chunk.
            assertTrue(s.project.value.usage.size >= 4 && s.project.value.usage.all { it.promptTokens > 0 })
        }
    }

    @Test
    fun accountFetchesItsModelsAndEveryCapabilityProbesOK() = withVendorStandIn { url ->
        runBlocking {
            val models = ModelListClient(client, "$url/v1", "sk-local").fetch()
            assertEquals(
                listOf("standin-chat 260128" to true, "standin-lite" to false, "standin-image 251128" to false, "standin-video 260128" to false),
                models.map { it.label to it.vision },
            )
            // Both chat models map to TEXT, while the image and video models get their own
            // capabilities.
            assertEquals(listOf(Capability.TEXT, Capability.TEXT, Capability.IMAGE, Capability.VIDEO), models.map { it.capability })

            val account = StandInAccount("$url/v1").account
            // report() probes the account with the listed model, and the vision map holds one
            // verdict per listed model.
            val report = AccountProber(client, account, "sk-local", listOf("standin-chat-260128")).report()
            assertEquals(ProbeResult.Status.OK, report.probes.getValue(Capability.TEXT).status)
            assertEquals(mapOf("standin-chat-260128" to true), report.vision)
            assertEquals(ProbeResult.Status.UNAUTHORIZED,
                AccountProber(client, account, "", listOf("m")).probeAll().getValue(Capability.TEXT).status)

            // The media capabilities, each through its own client as AccountProber calls it.
            val probes = listOf(
                ImageClient(client, ServiceSpec("$url/v1", "standin-image"), "sk-local", "standin-image-251128").probe(),
                MusicClient(client, "$url/v1", "sk-local", "music-3.0").probe(),
                SpeechClient(client, ServiceSpec("$url/api/v3/tts/unidirectional", "seed-tts-2.0", AuthStyle.XApiKey("seed-tts-2.0")), "sk-local").probe(),
                VideoClient(client, ServiceSpec("$url/v1", "standin-video"), "sk-local", "standin-video-260128").probe(),
            )
            assertEquals(List(4) { ProbeResult.Status.OK }, probes.map { it.status })
            // Generation returns audio bytes and a duration. The first four bytes are read as text
            // and must be RIFF, and the duration must be exactly 2.0 seconds.
            val music = MusicClient(client, "$url/v1", "sk-local").generateInstrumental("轻快")
            assertEquals("RIFF", music.mp3.copyOfRange(0, 4).decodeToString())
            assertEquals(2.0, music.durationSeconds, 0.0)
        }
    }
}
