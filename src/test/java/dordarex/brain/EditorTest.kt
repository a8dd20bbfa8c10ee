/*
 * Checks Editor's plan proposal and review against scripted replies. proposePlan measures each
 * proposed plan, and when it is too short it asks once more, passing the measured length. review
 * turns the model's verdict into text for the user.
 */
package dordarex.brain

import dordarex.protocol.Brief
import dordarex.protocol.BriefLine
import dordarex.protocol.PlanDuration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class EditorTest {
    private val transcripts = mapOf("clip-real" to transcript("clip-real", 8))
    /**
     * The draft uses sentences 0 to 3 of clip-real.
     */
    private val brief = Brief("新手", "讲清一件事", "第0句", listOf("主体"), 10,
        scriptDraft = listOf(BriefLine("clip-real", listOf(0, 1, 2, 3), "主体")))

    @Test
    fun planTooShortIsReworkedOnce() = runBlocking {
        // The first reply is planJSON(0, 0) and the second is planJSON(0, 3). Only the second is
        // accepted.
        val llm = ScriptedTransport.of(toolReply("propose_plan", planJSON(0, 0)), toolReply("propose_plan", planJSON(0, 3)))
        var reworks = 0
        val result = Editor(llm, DirectorProfile.load(), "m")
            .proposePlan(brief, transcripts, setOf("clean", "bar", "bold"), onRework = { reworks++ })

        assertEquals(1, reworks)
        assertEquals(2, result.attempts)
        assertEquals(2, llm.requests.size)
        // The first request forces the propose_plan tool.
        assertEquals(ToolChoice.Required("propose_plan"), llm.requests[0].toolChoice)
        // The rework request tells the model the length the app measured.
        assertTrue(llm.requests[1].messages.last().content!!.contains("App 实测这版成片约"))
        val plan = result.plan
        assertEquals(setOf("clip-real"), plan.clips.map { it.sourceID }.toSet())
        val total = PlanDuration.total(plan, transcripts)
        // 7.5 to 12.5 is 10 plus or minus 25%.
        assertTrue(total in 7.5..12.5)
        // The rework leaves warnings on the result.
        assertTrue(result.warnings.isNotEmpty())
    }

    @Test
    fun reviewTurnsIntoUserText() = runBlocking {
        // A failed review whose instruction was not carried out.
        val llm = ScriptedTransport.of(
            toolReply("review_result", """{"passed":false,"summary":"开头抓人","issues":"少了结尾","suggestions":["再短一点"],"instructionHandled":false}"""),
        )
        val plan = Editor(ScriptedTransport.of(toolReply("propose_plan", planJSON(0, 3))), DirectorProfile.load(), "m")
            .proposePlan(brief, transcripts, setOf("clean")).plan
        val review = Editor(llm, DirectorProfile.load(), "m").review(plan, "摘要", brief, listOf("事实"), "改短")

        // The text opens with the unhandled-instruction sentence, followed by the summary, the
        // issues after their label, and each suggestion in corner quotes.
        assertEquals(
            "你这条要求没有落实到片子里。开头抓人\n没完全做到：少了结尾\n可以考虑：「再短一点」",
            review.userText,
        )
        // The user's instruction for this round closes the review prompt.
        assertTrue(llm.requests.single().messages.last().content!!.endsWith("用户本轮的修改要求：\n改短"))
    }
}
