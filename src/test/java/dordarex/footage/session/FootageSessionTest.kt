/*
 * Drives FootageSession through its whole flow with in-memory stores, a perception runner that
 * returns the kit's indexes, and a Vendor whose queued tool replies answer each model request in
 * turn. The happy-path test calls start, chooseOption, approveBrief, revise and revert in that
 * order, because each step needs the state the previous one left. It checks the resulting states,
 * the requests the vendor saw, and the saved document. The second test shows that a used-up trial
 * quota stops the flow before any request is sent.
 */
package dordarex.footage.session

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.capabilities.VendorID
import dordarex.footage.FootageTestKit
import dordarex.footage.FootageTestKit.toolReply
import dordarex.footage.Vendor
import dordarex.footage.model.FootageDocument
import dordarex.footage.model.FootageIndex
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.Source
import dordarex.session.AccountStore
import dordarex.session.BlobStore
import dordarex.session.ProjectStore
import dordarex.session.TransportFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FootageSessionTest {
    private val project = Project("p1", "海边", "2026-01-01T00:00:00Z",
        sources = listOf(Source("clip-a", "a.mp4", "", 4.0), Source("clip-b", "b.mp4", "", 8.0)),
        transcripts = emptyMap(), versions = emptyList(), messages = emptyList(), kind = ProjectKind.FOOTAGE)

    /**
     * Documents the session saves land in this map, keyed by project ID. The first test compares
     * the final document with it.
     */
    private val saved = mutableMapOf<String, FootageDocument>()
    private val footageStore = object : FootageStore {
        override fun load(projectID: String) = saved[projectID]
        override fun save(document: FootageDocument) { saved[document.projectID] = document }
        override fun delete(projectID: String) { saved.remove(projectID) }
    }
    private val projects = object : ProjectStore {
        override fun load() = listOf(project)
        override fun save(project: Project) = Unit
        override fun delete(projectID: String) = Unit
        override fun workDirectory(projectID: String) = "/work/$projectID"
    }
    private val blobs = object : BlobStore {
        override fun exists(path: String) = false
        override fun read(path: String): ByteArray? = null
        override fun write(path: String, bytes: ByteArray) = Unit
        override fun appendLine(path: String, line: String) = Unit
    }
    /**
     * Reports one progress step, then returns the kit index for the source. getValue throws for an
     * ID the kit lacks.
     */
    private val perception = object : FootagePerceptionRunner {
        override suspend fun run(source: Source, workDirectory: String, onProgress: (FootageProgress) -> Unit): FootageIndex {
            onProgress(FootageProgress.CuttingShots)
            return FootageTestKit.indexes.getValue(source.id)
        }
    }

    /**
     * One account serves both the director and editor roles with model m1. isTrial marks it as a
     * trial account for the quota test.
     */
    private fun accounts(isTrial: Boolean) = object : AccountStore {
        val account = Account("acct", VendorID.CUSTOM, "本地", textBaseURL = "http://127.0.0.1:9/v1", isTrial = isTrial)
        override fun accounts() = listOf(account)
        override fun bindings() = Bindings(director = RoleBinding("acct", "m1"), editor = RoleBinding("acct", "m1"))
        override fun apiKey(accountID: String) = "key"
        override fun setAPIKey(accountID: String, key: String) = Unit
        override fun removeAccount(accountID: String) = Unit
        override fun save(accounts: List<Account>, bindings: Bindings) = Unit
    }

    /**
     * Each session gets its own ID counter, so new IDs run id1, id2 and so on, and a fixed clock.
     * The transport factory ignores its first two arguments and lets the Vendor answer, passing it
     * the delta and usage callbacks.
     */
    private fun session(vendor: Vendor, isTrial: Boolean = false, quota: TrialQuota? = null): FootageSession {
        var id = 0
        val traces = mutableListOf<String>()
        return FootageSession(project, projects, footageStore, blobs, perception,
            TransportFactory { _, _, onDelta, onUsage -> vendor.transport(onDelta, onUsage) },
            accounts(isTrial), now = { "2026-01-01T00:00:00Z" }, newID = { "id${++id}" },
            onTrace = { traces += it }, quota = quota)
    }

    /**
     * A diagnosis option in the model's JSON form. It names its source by the alias S2 and targets
     * 8 s.
     */
    private val option = """{"title":"海边一日","pitch":"跟着镜头走","targetDurationSeconds":8,"usesSources":["S2"],"musicMood":"轻快","style":"快剪"}"""

    @Test
    fun fromDiagnosisThroughBriefToPlanThenReviseAndRevert() = runBlocking {
        // The four replies are consumed in order, one per model request: diagnosis, brief, plan,
        // review.
        val vendor = Vendor(
            toolReply("diagnose_footage", """{"summary":"一段海边旅行","options":[$option,$option]}"""),
            toolReply("propose_brief", """{"brief":{"coreMessage":"海边的一天","targetDurationSeconds":8,"captionStyle":"clean"},"note":"这样剪"}"""),
            toolReply("propose_plan", FootageTestKit.planJSON(target = 8)),
            toolReply("review_result", FootageTestKit.reviewJSON),
        )
        val s = session(vendor)

        s.start()
        val options = (s.state.value as FootageSession.State.OptionsReady).diagnosis.options
        assertEquals(2, options.size)
        assertTrue(s.hasIndexes)

        s.chooseOption(options[0])
        assertEquals(options[0], s.document.value.chosenOption)
        // requests[1] is the brief request, and its last message opens with the chosen option's
        // title.
        assertTrue(vendor.requests[1].messages.last().content!!.startsWith("用户目标：按这种剪法：海边一日"))
        assertTrue(s.state.value is FootageSession.State.BriefReady)

        s.approveBrief()
        val ready = s.state.value as FootageSession.State.Ready
        assertEquals(listOf("clip-b", "clip-a", "clip-b"), ready.plan.segments.map { it.sourceID })
        assertEquals("clean", ready.plan.captionStyleID)
        assertTrue(ready.plan.music != null)
        assertTrue(ready.note.startsWith("节奏合适"))
        // The review saw the plan as placed from the footage.
        assertTrue(vendor.requests[3].messages.last().content!!.contains("源 S2 ⟦0–1⟧（4 秒） 画面字「出发」"))

        // Settings-only: no model call, a new version without captions.
        s.revise("不要字幕")
        assertEquals("none", (s.state.value as FootageSession.State.Ready).plan.captionStyleID)
        // The revision is stored as a second version rather than replacing the first, which is
        // what lets revert restore it.
        assertEquals(2, s.document.value.versions.size)
        assertTrue(s.canRevert)

        s.revert()
        assertEquals("clean", (s.state.value as FootageSession.State.Ready).plan.captionStyleID)
        assertEquals(s.document.value.versions.first().id, s.document.value.currentVersionID)
        // Every answer was counted as usage and the document was saved as it went.
        assertEquals(List(4) { 100 to 20 }, s.document.value.usage.map { it.promptTokens to it.completionTokens })
        assertEquals(s.document.value, saved["p1"])
        // All four queued replies were consumed.
        assertEquals(0, vendor.remaining)
    }

    @Test
    fun exhaustedTrialQuotaStopsTheDirectorBeforeTheVendor() = runBlocking {
        val vendor = Vendor(toolReply("diagnose_footage", """{"summary":"x","options":[$option]}"""))
        // The quota's first lambda reports usage already at TrialQuota.LIMIT, so the director call
        // is refused before any request.
        val s = session(vendor, isTrial = true, quota = TrialQuota({ TrialQuota.LIMIT }, {}))

        s.start()

        // The session falls back to waiting for a goal and shows an error notice that mentions the
        // trial quota, and the vendor is never reached.
        assertEquals(FootageSession.State.AwaitingGoal, s.state.value)
        assertTrue(s.notice.value!!.contains("试用额度"))
        assertTrue(s.noticeIsError.value)
        assertEquals(0, vendor.requests.size)
        // disconnect clears the notice.
        s.disconnect()
        assertEquals(null, s.notice.value)
    }
}
