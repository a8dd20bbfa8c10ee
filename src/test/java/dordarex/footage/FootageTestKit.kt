/*
 * Shared fixtures for the footage tests. They hold two indexed sources, their alias map, canned
 * plan and review arguments, and a builder for vendor chat-completion responses. Vendor replays
 * those response strings in order through an LLMTransport, decoding each with ChatResponse.decode.
 * It records every request and passes any text and usage to callbacks. Tests can then check both
 * what the model was sent and how many replies went unused.
 */
package dordarex.footage

import dordarex.brain.ChatRequest
import dordarex.brain.ChatResponse
import dordarex.brain.LLMTransport
import dordarex.brain.SourceAliases
import dordarex.brain.Usage
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.Shot
import dordarex.protocol.Pause
import dordarex.protocol.Transcript
import dordarex.protocol.WordToken
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** 测试素材：clip-a 有两句旁白（S1），clip-b 只有画面，四个 2 秒镜头（S2）。 */
object FootageTestKit {
    /**
     * Two sentences, 今天出发 and 海边很美, are split by the pause from 1.0 to 2.0 s. The 4.0 s duration
     * matches the clip-a index.
     */
    val speech = Transcript(
        "clip-a", "zh-CN", 4.0,
        words = listOf(
            WordToken(0, "今天", 0.2, 0.6), WordToken(1, "出发", 0.6, 1.0),
            WordToken(2, "海边", 2.0, 2.5), WordToken(3, "很美", 2.5, 3.0),
        ),
        pauses = listOf(Pause(1, 1.0, 2.0)),
        keyframes = emptyList(),
    )

    /**
     * clip-b has no transcript, only four shots. Shot n runs from 2n to 2n+2 seconds, so shots 0
     * to 3 cover the whole 8.0 s.
     */
    val indexes: Map<String, FootageIndex> = mapOf(
        "clip-a" to FootageIndex("clip-a", 4.0, speech),
        "clip-b" to FootageIndex("clip-b", 8.0, shots = (0..3).map { Shot(it, it * 2.0, it * 2.0 + 2, "shots/$it.jpg") }),
    )

    /**
     * Aliases follow list order: clip-a is S1 and clip-b is S2. planJSON and the director and
     * editor tests rely on this.
     */
    val aliases = SourceAliases(listOf("clip-a", "clip-b"))

    /** 模型出的计划（用别名）：S2 镜头 0–1 带画面字，S1 第 0 句，S2 镜头 3。 */
    fun planJSON(target: Int = 8, lastShot: Int = 3) = """{"plan":{"segments":[
        {"sourceID":"S2","startShot":0,"endShot":1,"overlayText":"出发","purpose":"开场"},
        {"sourceID":"S1","startSentence":0,"endSentence":0,"purpose":"点题"},
        {"sourceID":"S2","startShot":$lastShot,"endShot":3,"purpose":"收尾"}],
        "captionStyleID":"clean","musicMood":"轻快","title":"海边","targetDurationSeconds":$target},
        "note":"按方案剪"}"""

    const val reviewJSON = """{"passed":true,"summary":"节奏合适","issues":[],"suggestions":["结尾可以再留一秒"]}"""

    /** 厂商 chat completions 的回答：一条工具调用，带 usage。 */
    fun toolReply(name: String, arguments: String, prompt: Int = 100, completion: Int = 20): String = buildJsonObject {
        // kotlinx JSON builders escape arguments, which is itself JSON text, as a string value
        // inside the function object.
        putJsonArray("choices") {
            addJsonObject {
                putJsonObject("message") {
                    put("role", "assistant")
                    // content is an explicit JSON null next to the tool call.
                    put("content", JsonNull)
                    putJsonArray("tool_calls") {
                        addJsonObject {
                            put("id", "call_$name")
                            put("type", "function")
                            putJsonObject("function") {
                                put("name", name)
                                put("arguments", arguments)
                            }
                        }
                    }
                }
                put("finish_reason", "tool_calls")
            }
        }
        // Defaults of 100 prompt and 20 completion tokens let tests see usage without setting it.
        putJsonObject("usage") {
            put("prompt_tokens", prompt)
            put("completion_tokens", completion)
        }
    }.toString()
}

/** 假厂商：按顺序用写好的响应 JSON 作答，记下收到的请求；正文与用量照真传输那样回报。 */
class Vendor(vararg replies: String) {
    /**
     * Requests are appended on each send, so requests[n] is the n-th model call across all
     * transports of this Vendor.
     */
    val requests = mutableListOf<ChatRequest>()
    private val queue = ArrayDeque(replies.toList())
    /**
     * The count of scripted replies not yet consumed; zero means every reply was used.
     */
    val remaining: Int get() = queue.size

    /**
     * Every transport made here shares this Vendor's queue and request list.
     */
    fun transport(onDelta: (String) -> Unit = {}, onUsage: (Usage) -> Unit = {}): LLMTransport =
        object : LLMTransport {
            override suspend fun send(request: ChatRequest): ChatResponse {
                requests += request
                // This throws once the queue is empty, so an unscripted extra model call fails the
                // test.
                val response = ChatResponse.decode(queue.removeFirst())
                // The whole text goes to onDelta as one delta, then usage goes to onUsage, before
                // the response is returned.
                response.text?.let(onDelta)
                response.usage?.let(onUsage)
                return response
            }
        }
}
