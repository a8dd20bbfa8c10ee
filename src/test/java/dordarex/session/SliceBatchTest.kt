/*
 * Checks that SliceBatch cuts its child projects one after another and keeps going past a failure.
 * Three slice children of a parent with an 8-sentence transcript are saved first. The batch
 * factory gives child c2 a transport that always throws Unauthorized, while the others get plan
 * and review replies. The test then checks the running flag, the per-item statuses in order, and
 * that the last child still got a saved plan.
 */
package dordarex.session

import dordarex.brain.LLMError
import dordarex.brain.ScriptedTransport
import dordarex.brain.planJSON
import dordarex.brain.reviewJSON
import dordarex.brain.toolReply
import dordarex.brain.transcript
import dordarex.protocol.Brief
import dordarex.protocol.BriefLine
import dordarex.protocol.Project
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SliceBatchTest {
    @Test
    fun childrenAreCutOneAfterAnother() = runBlocking {
        val projects = MemoryProjects()
        // The parent already holds a transcript for src-a, so the children's brief lines can refer
        // to its sentences 0 to 3.
        val parent = talkProject().copy(transcripts = mapOf("src-a" to transcript("src-a", 8)))
        val children = (1..3).map { i ->
            val brief = Brief("新手", "第 $i 条", "钩子", listOf("主体"), 10, title = "切片$i",
                scriptDraft = listOf(BriefLine("src-a", listOf(0, 1, 2, 3), "主体")))
            Project.sliceChild(parent, brief, "说明", i, 3, "c$i", "t0").also(projects::save)
        }
        val cuts = ScriptedTransport { r ->
            if (r.tools.first().name == "propose_plan") toolReply("propose_plan", planJSON(0, 3)) else toolReply("review_result", reviewJSON)
        }
        // Every send throws, so c2 fails on its first model request.
        val refused = ScriptedTransport { throw LLMError.Unauthorized }
        val batch = SliceBatch(parent.name, children) { child ->
            session(child, projects, MemoryBlobs(), if (child.id == "c2") refused else cuts)
        }

        // begin() alone sets the running flag and lists the items with their brief titles, before
        // any child is cut.
        batch.begin()
        assertTrue(batch.isRunning.value)
        assertEquals(listOf("切片1", "切片2", "切片3"), batch.items.value.map { it.title })
        batch.run(projects)

        assertFalse(batch.isRunning.value)
        assertEquals(
            listOf(SliceBatch.Status.Done, SliceBatch.Status.Failed(LLMError.Unauthorized.description), SliceBatch.Status.Done),
            batch.items.value.map { it.status },
        )
        assertTrue(batch.items.value.all { it.isFinished })
        // A plan saved for c3 shows that c2's failure did not stop the batch.
        assertNotNull(projects.saved.getValue("c3").currentVersion?.plan)
    }
}
