/*
 * Tests FootageDirector against a scripted Vendor. diagnose turns the footage catalog into a
 * summary and cut options. proposeBrief runs a tool loop in which the model may ask to inspect
 * shots before proposing a brief. The tests check four things: repair of an empty option list, the
 * cap on options, the mapping of aliases back to source ids, and the shrinking tool list after
 * inspection rounds.
 */
package dordarex.footage.brain

import dordarex.brain.ChatImage
import dordarex.footage.FootageTestKit
import dordarex.footage.FootageTestKit.toolReply
import dordarex.footage.Vendor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FootageDirectorTest {
    private val prompts = FootagePrompts.load()
    /**
     * One cut option in diagnose_footage argument form; the second reply repeats it four times.
     */
    private val option = """{"title":"海边一日","pitch":"跟着镜头走一遍海边","targetDurationSeconds":30,"usesSources":["S1","S2"],"musicMood":"轻快","style":"快剪"}"""

    @Test
    fun diagnosisGivesAtMostThreeCutOptionsAndRetriesAnEmptyList() = runBlocking {
        // The first reply has no options and is sent back for repair; the second has four, and
        // diagnose keeps three.
        val vendor = Vendor(
            toolReply("diagnose_footage", """{"summary":"一段海边旅行","options":[]}"""),
            toolReply("diagnose_footage", """{"summary":"一段海边旅行","options":[$option,$option,$option,$option]}"""),
        )
        val director = FootageDirector(vendor.transport(), prompts, "m1")
        // Renders both indexed sources under their aliases with their file names; this text ends
        // up in the first user turn.
        val catalog = FootageCatalog.promptText(FootageTestKit.indexes,
            listOf(FootageCatalog.SourceInfo("clip-a", "a.mp4"), FootageCatalog.SourceInfo("clip-b", "b.mp4")),
            FootageTestKit.aliases)

        val d = director.diagnose(catalog, listOf("源 S1：有旁白"), emptyList())

        assertEquals("一段海边旅行", d.summary)
        assertEquals(3, d.options.size)
        assertEquals(listOf("S1", "S2"), d.options[0].usesSources)
        // The empty list was sent back for repair; the model was told it cannot see the footage.
        assertEquals(2, vendor.requests.size)
        val user = vendor.requests[0].messages.last().content!!
        assertTrue(user.contains("=== 源 S2「b.mp4」") && user.contains(FootageDirector.blindNotice))
    }

    @Test
    fun briefComesAfterInspectRoundsWithRealSourceIDs() = runBlocking {
        // Asks for shot 1 of S2. Sending the same reply twice makes two inspection rounds.
        val inspect = """{"shots":[{"sourceID":"S2","shot":1}],"reason":"海面亮不亮"}"""
        val vendor = Vendor(
            toolReply("inspect_shots", inspect),
            toolReply("inspect_shots", inspect),
            toolReply("propose_brief", """{"brief":{"coreMessage":"海边的一天","targetDurationSeconds":20,
                "scriptDraft":[{"sourceID":"S2","shots":[0,1],"purpose":"开场"},{"sourceID":"S1","sentences":[0]}]},"note":""}"""),
        )
        val asked = mutableListOf<ShotRequest>()
        val director = FootageDirector(vendor.transport(), prompts, "m1")

        // The trailing lambda answers each inspection with one labelled frame. It receives the
        // requests with S2 already turned back into clip-b.
        val outcome = director.proposeBrief("剪一条海边 vlog", "目录", emptyList(), emptyList(), emptyList(),
            FootageTestKit.aliases) { requests ->
            asked += requests
            listOf(ChatImage(byteArrayOf(1), "[源 S2 ⟦1⟧]"))
        }

        val brief = (outcome as FootageDirectorOutcome.Brief).brief
        // The brief's S2 and S1 lines come back as clip-b and clip-a, in the model's order.
        assertEquals(listOf("clip-b", "clip-a"), brief.scriptDraft.map { it.sourceID })
        // A blank note falls back to the core message.
        assertEquals("海边的一天", outcome.note)
        // Each of the two rounds asked once for shot 1 of clip-b.
        assertEquals(List(2) { ShotRequest("clip-b", 1) }, asked)
        // The frames went back as a user turn; after two rounds inspect_shots is no longer offered.
        val second = vendor.requests[1].messages
        // The last message carries the one frame as an image, and the message before it contains
        // the frame's label text.
        assertEquals(1, second.last().images?.size)
        assertTrue(second[second.size - 2].content!!.contains("源 S2 ⟦1⟧"))
        // Tools are offered as propose_brief, ask_user, then inspect_shots while inspection rounds
        // remain; the third request no longer lists inspect_shots.
        assertEquals(listOf("propose_brief", "ask_user", "inspect_shots"), vendor.requests[1].tools.map { it.name })
        assertEquals(listOf("propose_brief", "ask_user"), vendor.requests[2].tools.map { it.name })
    }
}
