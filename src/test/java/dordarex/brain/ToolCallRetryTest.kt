/*
 * Exercises ToolCallRetry.send. The method asks the model for one of the allowed tools and decodes
 * the arguments with the supplied lambda. A plain-text answer is followed by a nudge turn, and
 * arguments that fail to decode are followed by a repair turn that quotes them. A second failure
 * of the same kind is thrown to the caller, and so is a tool outside the allowed set.
 */
package dordarex.brain

import dordarex.protocol.dordarexJson
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ToolCallRetryTest {
    @Serializable
    private data class Args(val question: String)

    private val request = ChatRequest("m", listOf(ChatMessagePayload.user("问吧")), listOf(ToolCatalog.tool("ask_user")))
    /**
     * The decoded value is discarded; only a thrown SerializationException matters, because that
     * is what starts the repair turn.
     */
    private val decode: (ToolCallPayload) -> Unit = { dordarexJson.decodeFromString(Args.serializer(), it.argumentsJSON) }

    @Test
    fun plainTextIsNudgedThenBadJSONRepaired() = runBlocking {
        val llm = ScriptedTransport.of(
            textReply("我想问一下"),
            toolReply("ask_user", """{"question":"""),
            toolReply("ask_user", """{"question":"给谁看？"}"""),
        )
        val call = ToolCallRetry.send(request, setOf("ask_user"), llm, decode)

        assertEquals("""{"question":"给谁看？"}""", call.argumentsJSON)
        // The nudge request keeps the original user turn, then the model's text answer, then the
        // nudge message, in that order.
        val nudged = llm.requests[1].messages.map { it.content }
        assertEquals(listOf("问吧", "我想问一下", ToolCallRetry.toolCallNudge), nudged)
        // In the repair request, the second-to-last message holds the broken arguments and the
        // last one explains that they were not valid JSON.
        val repair = llm.requests[2].messages
        assertEquals("""{"question":""", repair[repair.size - 2].content)
        assertEquals(true, repair.last().content!!.startsWith("你刚才的工具参数不是合法 JSON"))
    }

    @Test
    fun secondFailuresPropagate() {
        assertThrows(LLMError.NoToolCall::class.java) {
            runBlocking { ToolCallRetry.send(request, setOf("ask_user"), ScriptedTransport.of(textReply("a"), textReply("b")), decode) }
        }
        // Only one reply is queued here, so this shows an unexpected tool is thrown at once, with
        // no retry.
        assertThrows(BrainError.ModelAskedUnexpectedTool::class.java) {
            runBlocking { ToolCallRetry.send(request, setOf("ask_user"), ScriptedTransport.of(toolReply("propose_plan", "{}")), decode) }
        }
        // {} lacks the required question field and [] is not an object, so both decodes fail and
        // the second failure escapes.
        assertThrows(kotlinx.serialization.SerializationException::class.java) {
            runBlocking {
                ToolCallRetry.send(request, setOf("ask_user"), ScriptedTransport.of(toolReply("ask_user", "{}"), toolReply("ask_user", "[]")), decode)
            }
        }
    }
}
