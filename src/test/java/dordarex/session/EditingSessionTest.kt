/*
 * Drives one EditingSession through the whole editing flow against scripted model replies: a goal
 * yields a brief, approving it yields a plan, a caption-only revision and a revert move between
 * saved versions, and approving topics produces child slice projects. The second test drives the
 * same session on a trial account to check how the trial quota counts token usage and refuses a
 * request once the limit is passed. Both tests read results only through the session's state flow,
 * its project flow and the in-memory stores from the session fakes.
 */
package dordarex.session

import dordarex.brain.ScriptedTransport
import dordarex.brain.Topic
import dordarex.brain.Usage
import dordarex.brain.briefJSON
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.planJSON
import dordarex.brain.reviewJSON
import dordarex.brain.toolReply
import dordarex.protocol.ChatRole
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class EditingSessionTest {
    /**
     * Replies are chosen by the first offered tool's name: the brief reply carries usage of 100
     * prompt and 20 completion tokens, the plan covers sentences 0 to 3, and any other tool gets
     * the review result.
     */
    private val llm = ScriptedTransport { r ->
        when (r.tools.first().name) {
            "propose_brief" -> toolReply("propose_brief", """{"brief":${briefJSON()},"note":"这样剪"}""", Usage(100, 20))
            "propose_plan" -> toolReply("propose_plan", planJSON(0, 3))
            else -> toolReply("review_result", reviewJSON)
        }
    }

    @Test
    fun goalToPlanThenReviseRevertAndSlice() = runBlocking {
        val projects = MemoryProjects()
        val blobs = MemoryBlobs()
        val s = session(talkProject(), projects, blobs, llm)

        s.start()
        assertEquals(EditingSession.State.AwaitingGoal, s.state.value)
        s.submitGoal("剪成十秒")
        val brief = (s.state.value as EditingSession.State.BriefReady).brief
        assertEquals("src-a", brief.scriptDraft.single().sourceID)
        // Only the brief request has gone out at this point, so the project holds exactly one
        // usage record, the one taken from the brief reply.
        assertEquals(listOf(100), s.project.value.usage.map { it.promptTokens })

        s.approveBrief()
        val ready = s.state.value as EditingSession.State.Ready
        assertEquals("开头抓人\n可以考虑：「再短一点」", ready.note)
        assertEquals("clean", ready.plan.captionStyleID)
        val first = s.project.value.currentVersionID

        // A settings-only revision is applied without asking the editor.
        val calls = llm.requests.size
        s.revise("字幕换成黑底条")
        assertEquals("bar", (s.state.value as EditingSession.State.Ready).plan.captionStyleID)
        assertEquals(calls, llm.requests.size)
        // The revision is stored as a second version, so revert has an earlier version to go back
        // to.
        assertEquals(2, s.project.value.versions.size)

        s.revert()
        assertEquals(first, s.project.value.currentVersionID)
        assertEquals("clean", (s.state.value as EditingSession.State.Ready).plan.captionStyleID)
        // Revert is written to the store, not only held in the session's flow.
        assertEquals(s.project.value, projects.saved["p1"])

        // The second topic gets its own title so the test can check that a child's name is built
        // as parent name, slice index out of total, then title.
        val children = s.approveTopics(listOf(Topic(brief, "一"), Topic(brief.copy(title = "第二条"), "二")))
        assertEquals(listOf("p1", "p1"), children.map { it.parentID })
        assertEquals("口播 · 切片 2/2：第二条", children[1].name)
        assertEquals(children, children.map { projects.saved.getValue(it.id) })
        // FixedPerception writes the byte 7 under the work directory it is given, so this read
        // shows that perception ran again for the child, inside the child's own directory.
        assertArrayEquals(byteArrayOf(7), blobs.read("/w/${children[1].id}/src-a/keyframes/kf-1.jpg"))
        assertEquals(ChatRole.USER to "就剪这 2 条", s.project.value.messages.last().let { it.role to it.text })
    }

    @Test
    fun trialAccountPastItsLimitIsRefused() = runBlocking {
        // The counter starts one below the limit, so the first request is still let through.
        var used = TrialQuota.LIMIT - 1
        val quota = TrialQuota({ used }, { used = it })
        val asks = ScriptedTransport { toolReply("ask_user", """{"question":"给谁看？"}""", Usage(5, 4)) }
        val s = session(talkProject(), MemoryProjects(), MemoryBlobs(), asks, OneAccount(trial = true), quota)
        s.start()

        // Below the limit the request goes out and its usage is counted.
        s.submitGoal("剪")
        assertEquals(EditingSession.State.Question("给谁看？"), s.state.value)
        // The reply's usage of 5 plus 4 tokens is added to the counter: LIMIT minus 1 plus 9 gives
        // LIMIT plus 8.
        assertEquals(TrialQuota.LIMIT + 8, used)

        s.answerQuestion("新手")
        // The counter is now past the limit, so the answer fails with TrialExhausted before any
        // request is sent, and the transport has still seen only one request.
        assertEquals(EditingSession.State.Failed(SessionError.TrialExhausted.describe()), s.state.value)
        assertEquals(1, asks.requests.size)
    }
}
