/*
 * Canned model traffic for the brain tests. ScriptedTransport stands in for LLMTransport: it
 * records each ChatRequest, then returns whatever reply its lambda picks. The helpers build
 * tool-call or plain-text ChatResponses, plus JSON argument strings for briefs, plans and reviews.
 * Tests usually queue replies with ScriptedTransport.of, run the code under test, then read
 * requests to check what went out on each turn.
 */
package dordarex.brain

import dordarex.protocol.Keyframe
import dordarex.protocol.Pause
import dordarex.protocol.Transcript
import dordarex.protocol.WordToken

/** 测试用的模型端：每次请求交给 [answer]，请求都记下来。 */
class ScriptedTransport(private val answer: (ChatRequest) -> ChatResponse) : LLMTransport {
    /**
     * Requests are appended in call order, so requests[n] is the n-th send; retry tests index into
     * it.
     */
    val requests = mutableListOf<ChatRequest>()

    override suspend fun send(request: ChatRequest): ChatResponse {
        requests += request
        return answer(request)
    }

    companion object {
        /** 按顺序交回 [replies]。 */
        fun of(vararg replies: ChatResponse): ScriptedTransport {
            // removeFirst throws once more sends arrive than replies were given, so an unexpected
            // extra model round fails the test.
            val queue = ArrayDeque(replies.toList())
            return ScriptedTransport { queue.removeFirst() }
        }
    }
}

/**
 * The call id is built from the tool name, so name ask_user gives id call-ask_user.
 */
fun toolReply(name: String, args: String, usage: Usage? = null) = ChatResponse(
    listOf(ChatResponse.Choice(ChatMessagePayload("assistant", toolCalls = listOf(ToolCallPayload("call-$name", name, args))))),
    usage,
)

fun textReply(text: String) = ChatResponse(listOf(ChatResponse.Choice(ChatMessagePayload("assistant", content = text))))

/** [sentences] 句、每句一个 2 秒的词、句间停 0.5 秒的中文逐字稿。 */
fun transcript(sourceID: String, sentences: Int) = Transcript(
    sourceID = sourceID,
    locale = "zh-CN",
    duration = sentences * 2.5,
    words = (0 until sentences).map { WordToken(it, "第${it}句说的话", it * 2.5, it * 2.5 + 2.0) },
    pauses = (0 until sentences).map { Pause(it, it * 2.5 + 2.0, it * 2.5 + 2.5) },
    keyframes = listOf(Keyframe(1.0, "kf-1.jpg")),
)

/**
 * Arguments for a brief whose only scriptDraft line takes the given sentence indices from S1. The
 * target and sentences are spliced into the text unescaped, so sentences must itself be a JSON
 * array literal such as [0,1].
 */
fun briefJSON(target: Int = 10, sentences: String = "[0,1,2,3]") =
    """{"audience":"新手","coreMessage":"讲清一件事","hook":"第0句","structure":["开头","主体"],""" +
        """"targetDurationSeconds":$target,"scriptDraft":[{"sourceID":"S1","sentences":$sentences,"purpose":"主体"}]}"""

/**
 * Arguments for a plan with one clip covering sentences start..end of S1. The note is inserted
 * raw, so it must not contain a double quote.
 */
fun planJSON(start: Int, end: Int, note: String = "剪好了") =
    """{"plan":{"clips":[{"sourceID":"S1","startSentence":$start,"endSentence":$end,"purpose":"主体"}],"captionStyleID":"clean"},"note":"$note"}"""

const val reviewJSON = """{"passed":true,"summary":"开头抓人","issues":[],"suggestions":["再短一点"]}"""
