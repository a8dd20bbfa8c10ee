/*
 * Tests FootageEditor.proposePlan and review through a scripted Vendor. proposePlan resolves the
 * model's alias-based plan against the footage indexes. When a draft misses the brief's target
 * length, it sends one rework turn, calls the rework callback and counts attempts. A plan that
 * names an unknown source throws PlanValidationError. review turns the review_result arguments
 * into a pass flag and text for the user.
 */
package dordarex.footage.brain

import dordarex.footage.FootageTestKit
import dordarex.footage.FootageTestKit.toolReply
import dordarex.footage.Vendor
import dordarex.footage.model.FootageBrief
import dordarex.protocol.PlanValidationError
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class FootageEditorTest {
    private val prompts = FootagePrompts.load()
    private val styles = setOf("clean", "bar", "bold", "none")
    /**
     * A plan on S2 alone, using the unknown caption style fancy; it serves as the reworked answer.
     */
    private val shortPlan = """{"plan":{"segments":[{"sourceID":"S2","startShot":0,"endShot":1,"purpose":"开场"}],
        "captionStyleID":"fancy","targetDurationSeconds":4},"note":"压短了"}"""

    @Test
    fun planTooLongIsReworkedOnceAndReviewed() = runBlocking {
        // The fixture plan's shots 0–1 alone last 4 s, and sentence 0 and shot 3 come on top, so
        // it overshoots the 4-second target and goes back once.
        val vendor = Vendor(
            toolReply("propose_plan", FootageTestKit.planJSON(target = 4)),
            toolReply("propose_plan", shortPlan),
            toolReply("review_result", FootageTestKit.reviewJSON),
        )
        val editor = FootageEditor(vendor.transport(), prompts, "m1")
        var reworks = 0

        // The last argument is the rework callback, which runs once per rework turn.
        val result = editor.proposePlan(FootageBrief(targetDurationSeconds = 4), "目录", FootageTestKit.indexes,
            FootageTestKit.aliases, styles, { reworks++ })

        assertEquals(1, reworks)
        // attempts counts drafts, so one rework gives 2.
        assertEquals(2, result.attempts)
        assertEquals(listOf("clip-b"), result.plan.segments.map { it.sourceID })
        // An unknown caption style falls back to none for a plan without speech.
        assertEquals("none", result.plan.captionStyleID)
        assertTrue(result.warnings.any { it.contains("返工") })
        // The rework turn carries the first draft under its aliases and the direction to cut.
        val rework = vendor.requests[1].messages.last().content!!
        assertTrue(rework.contains("\"sourceID\":\"S2\"") && rework.contains("偏长"))
        // The rework turn also lists the first draft segment by segment, e.g. segment 2 as S1
        // ⟨0⟩–⟨0⟩ with its purpose.
        assertTrue(rework.contains("第 2 段：S1 ⟨0⟩–⟨0⟩ 点题"))

        // The last argument, the user's revision request, is quoted into the final user turn under
        // its own heading.
        val review = editor.review("事实单", FootageBrief(), FootageTestKit.aliases, emptyList(), "结尾短一点")
        assertTrue(review.passed)
        // userText is the summary, then each suggestion quoted on its own line after 可以考虑：.
        assertEquals("节奏合适\n可以考虑：「结尾可以再留一秒」", review.userText)
        assertTrue(vendor.requests[2].messages.last().content!!.contains("用户本轮的修改要求：\n结尾短一点"))
    }

    @Test
    fun planOnTargetIsKeptAndPlanOffTheFootageFails() = runBlocking {
        val vendor = Vendor(
            toolReply("propose_plan", FootageTestKit.planJSON(target = 8)),
            toolReply("propose_plan", """{"plan":{"segments":[{"sourceID":"S9","startShot":0,"endShot":1}]}}"""),
        )
        val editor = FootageEditor(vendor.transport(), prompts, "m1")

        // A draft on target is kept as it is; this callback fails the test if it is ever called.
        val kept = editor.proposePlan(FootageBrief(targetDurationSeconds = 8), "目录", FootageTestKit.indexes,
            FootageTestKit.aliases, styles, { fail("no rework on target") })
        assertEquals(1, kept.attempts)
        // Each segment resolves through its alias: S2, S1, S2 become clip-b, clip-a, clip-b.
        assertEquals(listOf("clip-b", "clip-a", "clip-b"), kept.plan.segments.map { it.sourceID })
        assertEquals("按方案剪", kept.note)

        try {
            // S9 matches no alias, so validation throws; a null rework callback is accepted.
            editor.proposePlan(FootageBrief(), "目录", FootageTestKit.indexes, FootageTestKit.aliases, styles, null)
            fail("a plan that lands nowhere must fail")
        } catch (e: PlanValidationError) {
            // The issues name the unknown alias, which ties the failure to the bad segment.
            assertTrue(e.issues.any { it.contains("S9") })
        }
    }
}
