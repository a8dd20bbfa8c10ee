/*
 * Checks Director against scripted model replies. Real source IDs are replaced by aliases such as
 * S1 in what the model sees, and mapped back in what it returns. The tool named in a reply picks
 * the outcome: a brief, a question or topics. Frame inspection adds a round: the request goes to
 * the frame provider with real IDs, the images return captioned with aliases, and a second request
 * yields the proposal.
 */
package dordarex.brain

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectorTest {
    /**
     * One source, clip-real, which the tests check never reaches the model under that name.
     */
    private val transcripts = listOf(transcript("clip-real", 8))
    private fun director(llm: LLMTransport) = Director(llm, DirectorProfile.load(), "m")

    @Test
    fun briefComesBackWithRealSourceNames() = runBlocking {
        val llm = ScriptedTransport.of(toolReply("propose_brief", """{"brief":${briefJSON()},"note":"这样剪"}"""))
        val outcome = director(llm).proposeBrief(transcripts, "剪短点", emptyList())

        outcome as DirectorOutcome.BriefReady
        assertEquals("这样剪", outcome.note)
        assertEquals("clip-real", outcome.brief.scriptDraft.single().sourceID)
        // The model only ever sees the alias, and without a frame provider no inspect tool.
        val request = llm.requests.single()
        // The prompt's last message names the source by its alias.
        assertTrue(request.messages.last().content!!.contains("=== 源 S1"))
        assertFalse(request.messages.last().content!!.contains("clip-real"))
        // Without a frame provider, only these three tools are offered.
        assertEquals(listOf("propose_brief", "ask_user", "propose_topics"), request.tools.map { it.name })
    }

    @Test
    fun questionAndTopics() = runBlocking {
        val asked = director(ScriptedTransport.of(toolReply("ask_user", """{"question":"给谁看？"}""")))
            .proposeBrief(transcripts, "", emptyList())
        assertEquals(DirectorOutcome.Question("给谁看？"), asked)

        // Nine topics, each with a brief on a single sentence, 1 through 9.
        val topics = (1..9).joinToString(",") { """{"brief":${briefJSON(sentences = "[$it]")},"note":"第 $it 条"}""" }
        val outcome = director(ScriptedTransport.of(toolReply("propose_topics", """{"topics":[$topics],"note":"切成几条"}""")))
            .proposeBrief(transcripts, "切几条", emptyList())

        outcome as DirectorOutcome.Topics
        // Topics beyond Director.maxTopics are dropped, and the note says that only the first 8
        // were kept.
        assertEquals(Director.maxTopics, outcome.topics.size)
        assertEquals("切成几条（只保留前 8 条）", outcome.note)
        assertEquals("clip-real", outcome.topics[0].brief.scriptDraft[0].sourceID)
        // The first kept topic is the first one proposed, sentence 1, with its source mapped back.
        assertEquals(listOf(1), outcome.topics[0].brief.scriptDraft[0].sentences)
    }

    @Test
    fun inspectRoundFetchesRealFramesThenProposes() = runBlocking {
        // The model asks for a frame by the alias S1, and the provider below must receive
        // clip-real instead.
        val llm = ScriptedTransport.of(
            toolReply("inspect_frames", """{"frames":[{"sourceID":"S1","sentence":2}],"reason":"表情"}"""),
            toolReply("propose_brief", """{"brief":${briefJSON()}}"""),
        )
        val asked = mutableListOf<FrameRequest>()
        var inspected = 0
        // Each caption uses the source ID exactly as it arrives in the request.
        val outcome = director(llm).proposeBrief(
            transcripts, "剪短点", emptyList(),
            frameProvider = { requests ->
                asked += requests
                requests.map { ChatImage(byteArrayOf(1), "[源 ${it.sourceID} 句 ⟨${it.sentence}⟩]") }
            },
            onInspect = { inspected = it },
        )

        // The provider sees the real ID and the requested sentence.
        assertEquals(listOf(FrameRequest("clip-real", 2)), asked)
        assertEquals(1, inspected)
        // With a frame provider, the first request offers inspect_frames.
        assertTrue(llm.requests[0].tools.any { it.name == "inspect_frames" })
        val followUp = llm.requests[1].messages.last()
        // The follow-up request carries the provider's image in its last message, captioned with
        // the alias.
        assertEquals("[源 S1 句 ⟨2⟩]", followUp.images!!.single().caption)
        // An empty note falls back to the core message.
        assertEquals("讲清一件事", (outcome as DirectorOutcome.BriefReady).note)
    }
}
