/*
 * Turns transcripts and a user goal into a DirectorOutcome by running a tool-call conversation
 * with the model until it returns propose_brief, propose_topics or ask_user. Real source IDs are
 * swapped for aliases in everything sent to the model, and swapped back in returned script lines
 * and frame requests. The messages list grows across loop iterations: each inspect_frames round
 * adds an assistant message and a user message carrying the fetched images. inspectRounds counts
 * those rounds, and once it reaches maxInspectRounds the inspect_frames tool is no longer offered.
 */
package dordarex.brain

import dordarex.protocol.Brief
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.dordarexJson
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * 素材 + 目标 → DirectorOutcome。纯靠工具调用转弯：可以问用户，
 * 也可以先要几张关键帧看画面、再定方案；**工具集由有无 frameProvider 决定**
 * ——没给 frameProvider 就看不到 inspect_frames。还能直接提议切多条（propose_topics）。
 */
class Director(
    private val transport: LLMTransport,
    private val profile: DirectorProfile,
    private val model: String,
) {
    /**
     * @param history 此前的对话消息，接在系统消息之后
     * @param facts 原片事实行，源真名代换为别名后进 prompt
     * @param keyframes 开工前就附进来的关键帧（caption 带时间点；为空 = 盲看素材）
     * @param frameProvider 可空：给了才暴露 inspect_frames 工具。caption 里的源真名
     * 代换为别名后再给模型；模型请求里的别名再代换回真名交给 frameProvider。
     * @param onInspect 看图轮回调，参数为本轮请求的帧数
     */
    suspend fun proposeBrief(
        transcripts: List<Transcript>,
        userGoal: String,
        history: List<ChatMessagePayload>,
        facts: List<String> = emptyList(),
        keyframes: List<ChatImage> = emptyList(),
        capabilities: String = "",   // Host 能力声明：非空时原样拼进用户消息
        frameProvider: (suspend (List<FrameRequest>) -> List<ChatImage>)? = null,
        onInspect: ((Int) -> Unit)? = null,
    ): DirectorOutcome {
        // A blank goal is not sent as-is; it is replaced by an instruction to propose something
        // from the material.
        val goal = userGoal.trim()
        // The same aliases instance is used for the prompt, the captions, the frame requests and
        // the returned scripts, so the mapping stays consistent in both directions.
        val aliases = SourceAliases(transcripts.map { it.sourceID })
        var user = buildString {
            append("用户目标：")
            append(goal.ifEmpty { "（用户没有说明，按素材内容给出你的建议）" })
            if (facts.isNotEmpty()) {
                append("\n\n原片事实：\n")
                append(facts.joinToString("\n") { "- ${aliased(it, aliases)}" })
            }
            if (capabilities.isNotEmpty()) append("\n\n").append(capabilities)
            append("\n\n逐字稿：\n")
            append(TranscriptFormatter.promptText(aliases.aliased(transcripts)))
            if (keyframes.isNotEmpty()) {
                append("\n\n下面是关键帧截图，每张前面标了时间点。先看画面再写方案，把观察写进 visualNotes。")
            } else {
                // The blind notice depends only on whether keyframes were attached up front, not
                // on whether frameProvider exists.
                append("\n\n$blindNotice")
            }
            // 按逐字稿给出回复语言提示（有则追加）
            ReplyLanguage.hint(transcripts)?.let { append("\n\n").append(it) }
        }
        // caption 里的源真名代换为别名
        val imageMessages = keyframes.map { ChatImage(it.jpeg, aliased(it.caption, aliases)) }
        // The order is the system message, then the prior history, then the new user message. The
        // list is mutable so inspect rounds can append to it.
        val messages = (listOf(ChatMessagePayload.system(profile.directorSystemMessage)) + history).toMutableList()
        messages += ChatMessagePayload.user(user, imageMessages)

        // 最多看图 maxInspectRounds 轮，之后不再提供 inspect_frames
        var inspectRounds = 0
        while (true) {
            // This is recomputed on every loop. After two inspect rounds, the next request offers
            // and expects only the three terminal tools.
            val canInspect = frameProvider != null && inspectRounds < maxInspectRounds
            val tools = buildList {
                add(ToolCatalog.tool("propose_brief"))
                add(ToolCatalog.tool("ask_user"))
                add(ToolCatalog.tool("propose_topics"))
                if (canInspect) add(ToolCatalog.tool("inspect_frames"))
            }
            val request = ChatRequest(
                model = model,
                messages = messages.toList(),
                tools = tools,
                toolChoice = ToolChoice.Auto,   // 问不问交给模型：够用就直接出方案
            )
            // decode validates the arguments for the returned tool name. Any name other than the
            // three listed is parsed as QuestionArguments. An empty topics list fails through
            // requireTopics.
            val payload = ToolCallRetry.send(
                request = request,
                expecting = buildSet {
                    add("propose_brief")
                    add("ask_user")
                    add("propose_topics")
                    if (canInspect) add("inspect_frames")
                },
                transport = transport,
                decode = { call ->
                    when (call.name) {
                        "propose_brief" -> dordarexJson.decodeFromString(BriefArguments.serializer(), call.argumentsJSON)
                        "propose_topics" -> requireTopics(dordarexJson.decodeFromString(TopicsArguments.serializer(), call.argumentsJSON))
                        "inspect_frames" -> dordarexJson.decodeFromString(InspectArguments.serializer(), call.argumentsJSON)
                        else -> dordarexJson.decodeFromString(QuestionArguments.serializer(), call.argumentsJSON)
                    }
                },
            )
            // Only the inspect_frames branch falls through to another loop iteration. Every other
            // branch returns or throws.
            when (payload.name) {
                "propose_brief" -> {
                    // The arguments are decoded again because the result of decode is thrown
                    // away. Script lines are mapped back from aliases to real names.
                    val args = dordarexJson.decodeFromString(BriefArguments.serializer(), payload.argumentsJSON)
                    // When the note is blank, the brief's coreMessage is used as the user-facing
                    // text instead.
                    return DirectorOutcome.BriefReady(
                        args.brief.copy(scriptDraft = aliases.realizedLines(args.brief.scriptDraft)),
                        args.note.ifBlank { args.brief.coreMessage },
                    )
                }
                "inspect_frames" -> {
                    // frameProvider should be non-null here, because the tool is only offered when
                    // it is. This check keeps a null provider from being called.
                    val provider = frameProvider ?: throw BrainError.ModelAskedUnexpectedTool(payload.name)
                    val inspectArgs = dordarexJson.decodeFromString(InspectArguments.serializer(), payload.argumentsJSON)
                    // 别名→真名代换：取帧用真 sourceID
                    val requests = inspectArgs.frames.take(maxFramesPerRound).map {
                        FrameRequest(aliases.real(it.sourceID), it.sentence)
                    }
                    // The callback receives the truncated count, not the number the model asked
                    // for.
                    onInspect?.invoke(requests.size)
                    // 取帧失败不抛（取消除外）：把错误写进下一条消息，
                    // 让模型直接出方案或提问
                    var images: List<ChatImage> = emptyList()
                    var failureText: String? = null
                    try {
                        images = provider(requests).map { ChatImage(it.jpeg, aliased(it.caption, aliases)) }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine can still be cancelled while
                        // frames are being fetched.
                        throw e
                    } catch (e: Exception) {
                        // The failure text is cut to 60 characters before it is embedded in the
                        // next user message.
                        failureText = (e.message ?: e.toString()).take(60)
                    }
                    // 看图请求以 assistant 文本回放，图片随紧接的 user 消息递给模型
                    messages += ChatMessagePayload.assistant(
                        "我要看这些画面：" + requests.joinToString("、") { req ->
                            val alias = aliases.realToAlias[req.sourceID] ?: req.sourceID
                            "源 $alias 句 ⟨${req.sentence}⟩"
                        } + (inspectArgs.reason?.trim()?.ifEmpty { null }?.let { "，想确认$it" } ?: ""),
                    )
                    // A round is counted even when fetching failed or returned nothing, so failed
                    // rounds also use up the limit.
                    inspectRounds++
                    user = when {
                        // Checks run in order: a fetch error first, then an empty result, then the
                        // list of captions.
                        failureText != null ->
                            "画面取不到（$failureText），请直接出方案或提问。"
                        images.isEmpty() ->
                            "你要的画面一张都取不到（句序号可能不存在），请直接出方案或提问。"
                        else ->
                            "你要的画面（共 ${images.size} 张）：\n" +
                                images.joinToString("\n") { it.caption } +
                                "\n看完请继续：出方案用 propose_brief（用户要切多条就用 propose_topics），" +
                                "需要问用户用 ask_user。"
                    }
                    // On the last allowed round the model is told explicitly that no more images
                    // are available, which matches the tool disappearing on the next request.
                    if (inspectRounds >= maxInspectRounds) {
                        user += "\n画面已看到上限，不能再要图了。"
                    }
                    messages += ChatMessagePayload.user(user, images)
                }
                "propose_topics" -> {
                    val args = dordarexJson.decodeFromString(TopicsArguments.serializer(), payload.argumentsJSON)
                    // This repeats the empty-topics check already done in decode.
                    requireTopics(args)
                    // Aliases in the script lines are restored before truncation, so every kept
                    // topic carries real names.
                    var topics = args.topics.map {
                        it.copy(brief = it.brief.copy(scriptDraft = aliases.realizedLines(it.brief.scriptDraft)))
                    }
                    var note = args.note
                    // For example, 11 topics become the first 8, and the note gains a suffix
                    // saying only the first 8 were kept.
                    if (topics.size > maxTopics) {
                        topics = topics.take(maxTopics)
                        note += "（只保留前 $maxTopics 条）"
                    }
                    return DirectorOutcome.Topics(topics, note)
                }
                "ask_user" -> {
                    val args = dordarexJson.decodeFromString(QuestionArguments.serializer(), payload.argumentsJSON)
                    // The question text is returned without alias substitution.
                    return DirectorOutcome.Question(args.question)
                }
                else -> throw BrainError.ModelAskedUnexpectedTool(payload.name)
            }
        }
    }

    companion object {
        /** 看图轮上限 */
        const val maxInspectRounds = 2

        /** 没图时的提示：visualNotes 不得瞎编画面 */
        const val blindNotice =
            "你看不到画面（当前模型不支持看图或没有关键帧），visualNotes 写「未看画面」。"

        /** 单轮看图帧数上限：模型乱塞一堆帧 = 乱烧 token */
        const val maxFramesPerRound = 10

        /** propose_topics 上限：超过只留前 maxTopics 条 */
        const val maxTopics = 8

        /**
         * 把文本里的源真名代换为别名。按真名长度降序替换，
         * 避免短名是长名前缀时被错替
         */
        fun aliased(caption: String, aliases: SourceAliases): String {
            // Replacing longer real names first matters when one name is a prefix of another. With
            // "clip1" and "clip10", replacing "clip10" first stops "clip1" from rewriting part of
            // it.
            var out = caption
            for (sourceID in aliases.realToAlias.keys.sortedByDescending { it.length }) {
                out = out.replace(sourceID, aliases.realToAlias.getValue(sourceID))
            }
            return out
        }

        /** 至少要有一条选题 */
        private fun requireTopics(args: TopicsArguments) {
            // Throwing SerializationException gives an empty list the same exception type as
            // malformed JSON arguments.
            if (args.topics.isEmpty()) {
                throw SerializationException(
                    "topics 为空，至少要给一条选题",
                )
            }
        }
    }

    /**
     * These private classes mirror the JSON arguments of each tool. Defaults make note optional in
     * the model's reply.
     */
    @Serializable
    private data class BriefArguments(val brief: Brief, val note: String = "")

    @Serializable
    private data class TopicsArguments(val topics: List<Topic>, val note: String = "")

    @Serializable
    private data class QuestionArguments(val question: String)

    /**
     * A missing or blank reason adds nothing to the replayed assistant message.
     */
    @Serializable
    private data class InspectArguments(val frames: List<FrameRequest>, val reason: String? = null)
}
