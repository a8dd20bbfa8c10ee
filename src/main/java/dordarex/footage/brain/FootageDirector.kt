/*
 * Asks a chat model, through tool calls, for either a diagnosis of the footage or an edit brief.
 * diagnose is a single request that must call diagnose_footage; proposeBrief loops, letting the
 * model ask the user, propose a brief, or request shot frames from a caller-supplied frameProvider
 * and see them on the next turn. Both build one user message from facts, catalog and either the
 * contact sheets or a no-vision notice. Aliases the model uses are mapped back to real source ids
 * before anything is returned.
 */
package dordarex.footage.brain

import dordarex.brain.ChatImage
import dordarex.brain.ChatMessagePayload
import dordarex.brain.ChatRequest
import dordarex.brain.LLMTransport
import dordarex.brain.SourceAliases
import dordarex.brain.ToolCallRetry
import dordarex.brain.ToolChoice
import dordarex.footage.model.FootageBrief
import dordarex.footage.model.FootageDiagnosis
import dordarex.protocol.dordarexJson
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString

/**
 * 导演 brain：根据素材目录产出诊断、剪辑方案（FootageBrief）或澄清问题。
 * 无状态，这里什么都不执行。
 */
class FootageDirector(
    private val transport: LLMTransport,
    private val prompts: FootagePrompts,
    private val model: String,
) {
    /**
     * 看素材出诊断（剪法选项）。sheets：联系表；空表示模型看不到画面，只按目录判断。
     * transport 错误原样抛出。
     */
    suspend fun diagnose(
        catalog: String,
        facts: List<String>,
        sheets: List<ChatImage>,
    ): FootageDiagnosis {
        // Each fact becomes a "- " bullet under its own heading; with no facts the section is left
        // out entirely.
        val factsSection = if (facts.isNotEmpty())
            "原片事实：\n" + facts.joinToString("\n") { "- $it" } + "\n\n" else ""
        val tail = if (sheets.isEmpty()) {
            "\n\n" + blindNotice
        } else {
            "\n\n下面是联系表：每格左上角的 S1 ⟦3⟧ 对应目录里的镜头。先看画面再判断。" + sheetCapNotice
        }
        val userText = factsSection + "素材目录：\n" + catalog + tail
        val messages = listOf(
            ChatMessagePayload.system(prompts.diagnose),
            ChatMessagePayload.user(userText, sheets),
        )
        // Only diagnose_footage is offered, and the model is required to call it.
        val request = ChatRequest(
            model = model,
            messages = messages,
            tools = listOf(FootageTools.tool("diagnose_footage")),
            toolChoice = ToolChoice.Required("diagnose_footage"),
        )
        // The validator throws when the arguments do not decode or when the diagnosis has no
        // options at all.
        val validated = ToolCallRetry.send(request, setOf("diagnose_footage"), transport) { call ->
            check(dordarexJson.decodeFromString<FootageDiagnosis>(call.argumentsJSON))
        }
        // send hands back the raw call, so its arguments are decoded again here.
        val result = dordarexJson.decodeFromString<FootageDiagnosis>(validated.argumentsJSON)
        // 最多三种剪法——模型超出就截断
        return if (result.options.size > maxOptions) {
            // For example, five options become the first three.
            result.copy(options = result.options.take(maxOptions))
        } else {
            result
        }
    }

    /**
     * 主闭环：模型用 propose_brief 出方案、ask_user 提问；提供 frameProvider 时还可以用
     * inspect_shots 要镜头画面，最多 maxInspectRounds 轮，每轮最多 maxShotsPerRound 个镜头。
     */
    suspend fun proposeBrief(
        goal: String,
        catalog: String,
        facts: List<String>,
        sheets: List<ChatImage>,
        history: List<ChatMessagePayload>,
        aliases: SourceAliases,
        languageHint: String? = null,
        frameProvider: (suspend (List<ShotRequest>) -> List<ChatImage>)? = null,
    ): FootageDirectorOutcome {
        // A blank goal is replaced by a line asking the model to suggest a cut from the footage
        // itself.
        val goalLine = "用户目标：" + goal.trim().ifEmpty { "（用户没有说明，按素材内容给出你的建议）" }
        val withFacts = if (facts.isNotEmpty())
            goalLine + "\n\n原片事实：\n" + facts.joinToString("\n") { "- $it" } else goalLine
        var currentUserContent = withFacts + "\n\n素材目录：\n" + catalog + if (sheets.isEmpty()) {
            "\n\n" + blindNotice
        } else {
            "\n\n下面是联系表：每格左上角的 S1 ⟦3⟧ 对应目录里的镜头。先看画面再写方案，把观察写进 visualNotes。" + sheetCapNotice
        }
        if (!languageHint.isNullOrEmpty()) {
            currentUserContent += "\n\n" + languageHint
        }
        // Order is system prompt, earlier history, then the new user turn carrying the sheets as
        // images.
        val messages = (listOf(ChatMessagePayload.system(prompts.directorSystemMessage)) + history +
            ChatMessagePayload.user(currentUserContent, sheets)).toMutableList()
        var inspectRounds = 0

        // The loop ends only by returning a Brief or Question or by an exception; each inspect
        // round appends an assistant line and a user reply, then asks again.
        while (true) {
            // When no frameProvider is given, or two inspect rounds are used up, inspect_shots is
            // left out of both the tools and the allowed names.
            val canInspect = frameProvider != null && inspectRounds < maxInspectRounds
            val tools = mutableListOf(FootageTools.tool("propose_brief"), FootageTools.tool("ask_user"))
            val names = mutableSetOf("propose_brief", "ask_user")
            if (canInspect) {
                tools.add(FootageTools.tool("inspect_shots"))
                names.add("inspect_shots")
            }
            val request = ChatRequest(
                model = model,
                messages = messages.toList(),
                tools = tools,
                toolChoice = ToolChoice.Auto,
            )
            // Any name other than propose_brief or inspect_shots is checked as ask_user arguments.
            val call = ToolCallRetry.send(request, names, transport) { candidate ->
                when (candidate.name) {
                    "propose_brief" -> dordarexJson.decodeFromString<BriefArguments>(candidate.argumentsJSON)
                    "inspect_shots" -> dordarexJson.decodeFromString<InspectArguments>(candidate.argumentsJSON)
                    else -> dordarexJson.decodeFromString<QuestionArguments>(candidate.argumentsJSON)
                }
            }
            when (call.name) {
                "propose_brief" -> {
                    val args = dordarexJson.decodeFromString<BriefArguments>(call.argumentsJSON)
                    // 把模型用的别名换回真实素材 ID
                    val brief = args.brief.copy(
                        scriptDraft = args.brief.scriptDraft.map { it.copy(sourceID = aliases.real(it.sourceID)) },
                    )
                    // A blank note falls back to the brief's coreMessage.
                    val note = if (args.note.isBlank()) brief.coreMessage else args.note
                    return FootageDirectorOutcome.Brief(brief, note)
                }
                "ask_user" -> {
                    val args = dordarexJson.decodeFromString<QuestionArguments>(call.argumentsJSON)
                    return FootageDirectorOutcome.Question(args.question)
                }
                "inspect_shots" -> {
                    if (frameProvider == null) {
                        throw SerializationException("模型调用了没提供的工具 inspect_shots")
                    }
                    val inspect = dordarexJson.decodeFromString<InspectArguments>(call.argumentsJSON)
                    // At most ten shots per round; extra requests are dropped, and each alias is
                    // turned back into its real source id for the provider.
                    val requested = inspect.shots.take(maxShotsPerRound)
                        .map { ShotRequest(aliases.real(it.sourceID), it.shot) }
                    var frames: List<ChatImage> = emptyList()
                    var failure: String? = null
                    try {
                        frames = frameProvider(requested)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A provider failure does not end the loop; its message, cut to 60
                        // characters, is passed on to the model instead.
                        failure = (e.message ?: e.toString()).take(60)
                    }

                    // The request is replayed to the model using aliases again, falling back to
                    // the real id when a source has none.
                    var askText = "我要看这些镜头：" + requested.joinToString("、") {
                        "源 ${aliases.realToAlias[it.sourceID] ?: it.sourceID} ⟦${it.shot}⟧"
                    }
                    val reason = inspect.reason?.trim() ?: ""
                    if (reason.isNotEmpty()) {
                        askText += "，想确认$reason"
                    }
                    messages.add(ChatMessagePayload.assistant(askText))
                    inspectRounds++

                    var resultText = when {
                        // Three outcomes: the provider threw, it returned no images, or the
                        // returned frames' captions are listed and the frames go along as images.
                        failure != null -> "画面取不到（$failure），请直接出方案或提问。"
                        frames.isEmpty() -> "你要的镜头一张都取不到（镜头序号可能不存在），请直接出方案或提问。"
                        else -> "你要的镜头（共 ${frames.size} 张）：\n" +
                            frames.joinToString("\n") { it.caption } +
                            "\n看完请继续：出方案用 propose_brief，需要问用户用 ask_user。"
                    }
                    // After the second round the model is told that no more frames will come,
                    // which matches the tool being withdrawn on the next pass.
                    if (inspectRounds >= maxInspectRounds) {
                        resultText += "\n画面已看到上限，不能再要图了。"
                    }
                    messages.add(ChatMessagePayload.user(resultText, frames))
                }
            }
        }
    }

    /**
     * note defaults to empty, so the model may omit it.
     */
    @Serializable
    private data class BriefArguments(
        val brief: FootageBrief,
        val note: String = "",
    )

    /**
     * reason is optional; when present it is trimmed and appended to the replayed request.
     */
    @Serializable
    private data class InspectArguments(
        val shots: List<ShotRequest>,
        val reason: String? = null,
    )

    @Serializable
    private data class QuestionArguments(
        val question: String,
    )

    companion object {
        const val maxOptions = 3

        /** 对话调画面的轮数上限 */
        const val maxInspectRounds = 2

        /** 单轮对话调画面的镜头上限 */
        const val maxShotsPerRound = 10

        const val blindNotice =
            "你看不到画面（当前模型不支持看图或没有截图），只按目录里的标签和时长判断，visualNotes 写「未看画面」。"
        /**
         * 216 is ContactSheet's maxSheets × perSheet, 24 × 9.
         */
        const val sheetCapNotice =
            "联系表只放得下前 216 个镜头，没入图的镜头只按目录里的文字判断。"

        /**
         * Rejects a diagnosis whose options list is empty by throwing inside the send validator.
         */
        private fun check(d: FootageDiagnosis) {
            if (d.options.isEmpty()) {
                throw SerializationException("options 为空，至少要给两种剪法")
            }
        }
    }
}
