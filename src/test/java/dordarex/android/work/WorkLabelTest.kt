/*
 * Checks WorkLabel, which turns a session state plus an export state into the WorkStatus shown
 * while work runs, or null when nothing is running. Perceiving joins the stage and detail,
 * thinking and planning get fixed texts, and idle, waiting, question and failed states give null.
 * A running export's percentage takes over the text, and a finished export counts as nothing
 * running.
 */
package dordarex.android.work

import dordarex.android.session.ExportState
import dordarex.footage.session.FootageSession
import dordarex.session.EditingSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class WorkLabelTest {
    @Test
    fun talkStates() {
        val idle = ExportState.Idle
        // The stage and detail are joined with " · ".
        assertEquals(WorkStatus("片", "第 1/2 条 · 听"), WorkLabel.of("片", EditingSession.State.Perceiving("第 1/2 条", "听"), idle))
        // Without a detail, only the stage is shown.
        assertEquals(WorkStatus("片", "读声音"), WorkLabel.of("片", EditingSession.State.Perceiving("读声音", null), idle))
        assertEquals("编导在看素材、想方案", WorkLabel.of("片", EditingSession.State.Thinking, idle)?.text)
        assertEquals("剪辑师在剪", WorkLabel.of("片", EditingSession.State.Planning, idle)?.text)
        for (quiet in listOf(EditingSession.State.Idle, EditingSession.State.AwaitingGoal,
                             EditingSession.State.Question("?"), EditingSession.State.Failed("x"))) {
            assertNull(WorkLabel.of("片", quiet, idle))
        }
        // An export in flight shows whatever the session is doing.
        assertEquals("正在导出… 40%", WorkLabel.of("片", EditingSession.State.Idle, ExportState.Running(40))?.text)
        // A finished export does not keep the status alive.
        assertNull(WorkLabel.of("片", EditingSession.State.Idle, ExportState.Done("好了")))
    }

    @Test
    fun footageStates() {
        val idle = ExportState.Idle
        // Footage perceiving joins its stage and detail the same way.
        assertEquals("镜头 · 3/9", WorkLabel.ofFootage("v", FootageSession.State.Perceiving("镜头", "3/9"), idle)?.text)
        // Footage has a diagnosing step with its own text.
        assertEquals("编导在看素材", WorkLabel.ofFootage("v", FootageSession.State.Diagnosing, idle)?.text)
        assertEquals("编导在想方案", WorkLabel.ofFootage("v", FootageSession.State.Thinking, idle)?.text)
        assertEquals("剪辑师在剪", WorkLabel.ofFootage("v", FootageSession.State.Planning, idle)?.text)
        for (quiet in listOf(FootageSession.State.Idle, FootageSession.State.AwaitingGoal, FootageSession.State.Failed("x"))) {
            assertNull(WorkLabel.ofFootage("v", quiet, idle))
        }
        assertEquals("正在导出… 5%", WorkLabel.ofFootage("v", FootageSession.State.Idle, ExportState.Running(5))?.text)
    }

    @Test
    fun batch() {
        // The processed count and the total go into the text, here 2 of 5.
        assertEquals(WorkStatus("母片", "切片进行中 · 已处理 2/5"), WorkLabel.ofBatch("母片", 2, 5))
    }
}
