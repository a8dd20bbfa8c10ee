/*
 * Tests the plan checks: PlanValidator collecting all issues at once, PlanDuration measuring the
 * rendered length against a target and phrasing rework requests, and segment labels.
 */
package dordarex.protocol

import dordarex.protocol.PlanDuration.Deviation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Test

class PlanTest {

    private val styles = CaptionStyle.ids

    @Test
    fun validatorListsEveryProblem() {
        PlanValidator.validate(EditPlan(listOf(Clip("a", 0, 9, ""))), mapOf("a" to talk), styles)
        // Four bad clips plus an unknown style. The validator reports every one in plan order,
        // with the style issue last.
        val plan = EditPlan(
            listOf(Clip("x", 0, 0, ""), Clip("a", -1, 2, ""), Clip("a", 0, 10, ""), Clip("a", 3, 2, "")),
            captionStyleID = "fancy",
        )
        try {
            PlanValidator.validate(plan, mapOf("a" to talk), styles)
            fail()
        } catch (e: PlanValidationError) {
            assertEquals(
                listOf(
                    "选段 1：源 x 不存在",
                    "选段 2：起始词序号 -1 超出范围，源 a 只有 0 到 9",
                    "选段 3：结束词序号 10 超出范围，源 a 只有 0 到 9",
                    "选段 4：起始词序号 3 大于结束词序号 2",
                    "字幕样式 fancy 不存在，可用：bar, bold, clean",
                ),
                e.issues,
            )
        }
        try {
            PlanValidator.validate(EditPlan(emptyList()), emptyMap(), styles)
            fail()
        } catch (e: PlanValidationError) {
            assertEquals(listOf("计划至少要有一个选段"), e.issues)
        }
    }

    @Test
    fun durationMeasuresTheRenderedUnitsAndChecksTheTarget() {
        // The only unit runs from 0 (lead-in clamped) into 0.4 s of the 0.5 s closing pause.
        val plan = EditPlan(listOf(Clip("a", 0, 4, ""), Clip("a", 5, 9, "")))
        assertEquals(3.8, PlanDuration.total(plan, mapOf("a" to talk)), 1e-9)
        // With no transcripts, no unit can be measured and the total is 0.
        assertEquals(0.0, PlanDuration.total(plan, emptyMap()), 0.0)

        // Against a 60 s target the allowed band is 48–75 s, matching the 8–13 s band for the 10 s
        // target below. So 80 is too long, 30 is too short and 75 passes.
        assertEquals(Deviation.TOO_LONG, PlanDuration.deviation(80.0, 60, 100.0))
        assertEquals(Deviation.TOO_SHORT, PlanDuration.deviation(30.0, 60, 100.0))
        // The same 30 s is not flagged when the source is only 40 s.
        assertNull(PlanDuration.deviation(30.0, 60, 40.0))
        assertNull(PlanDuration.deviation(75.0, 60, 100.0))
        // A target of 0 turns the check off.
        assertNull(PlanDuration.deviation(300.0, 0, 100.0))

        val instruction = PlanDuration.reworkInstruction(80.5, 10, Deviation.TOO_LONG)
        assertEquals("App 实测这版成片约 81 秒，目标 10 秒，超出允许范围（8–13 秒）。", instruction.substringBefore("请"))
        assertEquals("第一版约 81 秒，离目标 60 秒太远，已让剪辑师按目标返工一次", PlanDuration.reworkedNote(80.5, 60))
    }

    @Test
    fun segmentLabels() {
        val plan = EditPlan(listOf(Clip("a", 0, 3, "", sentenceClipIndex = 2), Clip("a", 4, 6, "", sentenceClipIndex = 0), Clip("b", 0, 9, "", sentenceClipIndex = 5)))
        // The query overlaps both clips of source a, giving their sentence clip indexes 2 and 0,
        // returned sorted.
        assertEquals(listOf(0, 2), plan.sentenceSegmentIndices(Clip("a", 3, 4, "")))
        assertEquals("第 3 段", EditPlan.segmentLabel(listOf(2)))
        // Indexes are 0-based and printed 1-based, and a consecutive run collapses into a dash
        // range.
        assertEquals("第 3–5 段", EditPlan.segmentLabel(listOf(2, 3, 4)))
        assertEquals("第 1、3 段", EditPlan.segmentLabel(listOf(0, 2)))
        assertNull(EditPlan.segmentLabel(emptyList()))
    }
}
