/*
 * Drives one project from sources to saved plan versions. start transcribes each source through
 * the perception runner. submitGoal and answerQuestion then run a Director turn that yields a
 * brief, topics or a question, and approveBrief and revise hand a brief to an Editor. The Editor's
 * plan gets deterministic settings, is reviewed for a user-facing note and is stored as a
 * PlanVersion. Project changes go into the _project flow and are persisted through
 * ProjectStore.save. A payload history mirrors the chat for the models and is appended next to
 * each user or model message.
 */
@file:OptIn(ExperimentalUuidApi::class, ExperimentalTime::class)

package dordarex.session

import dordarex.brain.ChatImage
import dordarex.brain.ChatMessagePayload
import dordarex.brain.Director
import dordarex.brain.DirectorOutcome
import dordarex.brain.DirectorProfile
import dordarex.brain.Editor
import dordarex.brain.EditorResult
import dordarex.brain.FrameRequest
import dordarex.brain.LLMTransport
import dordarex.brain.MaxTokensTransport
import dordarex.brain.RelaxedToolChoiceTransport
import dordarex.brain.RevisionIntent
import dordarex.brain.SourceAliases
import dordarex.brain.Topic
import dordarex.brain.TracingTransport
import dordarex.brain.Usage
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.clients.MusicClient
import dordarex.protocol.Brief
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.ClipResolver
import dordarex.protocol.DisplayWidth
import dordarex.protocol.EditPlan
import dordarex.protocol.MusicSpec
import dordarex.protocol.PlanVersion
import dordarex.protocol.Project
import dordarex.protocol.SentencePlan
import dordarex.protocol.Source
import dordarex.protocol.TitleCard
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.UsageRecord
import dordarex.protocol.clock
import dordarex.protocol.localized
import dordarex.protocol.roundHalfAwayFromZero
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlin.time.TimeSource
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/** 剪辑会话——串起「素材→理解→对话→方案」全流程的状态机，UI 只观察状态、调方法，
 *  平台差异（文件读写、取帧、转写、传输）全经注入下放。
 *
 *  配乐默认关闭（musicEnabled 默认 false）。 */
class EditingSession(
    initialProject: Project,
    private val store: ProjectStore,
    private val blobs: BlobStore,
    private val perception: PerceptionRunner,
    private val transports: TransportFactory,
    private val accounts: AccountStore,
    private val musicClient: (baseURL: String, apiKey: String, model: String) -> MusicClient?,
    /** 按需取帧的平台实现；null 即不取帧。 */
    private val frameGrabber: FrameGrabber? = null,
    private val exposedCapabilities: Set<Capability> = defaultExposedCapabilities,
    private val profile: DirectorProfile,
    private val now: () -> String = { Clock.System.now().toString() },
    private val newID: () -> String = { Uuid.random().toString() },
    /** 流水日志出口（注入后每次转写、配乐都落一条事件）；默认关闭。 */
    private val trace: ((String) -> Unit)? = null,
    /** 试用配额——非空时试用账户的文本调用经配额守卫，配乐也按它放行。 */
    private val trialQuota: TrialQuota? = null,
    /** 音乐总开关——默认关闭；关了能力清单里就没有配乐，也不生成配乐。 */
    private val musicEnabled: Boolean = false,
) {
    // Phases the UI renders. Perceiving carries a progress title and an optional stage detail,
    // TopicsReady, BriefReady and Ready carry the note shown with them, and Failed holds a
    // user-facing message.
    sealed class State {
        data object Idle : State()
        data class Perceiving(val title: String, val detail: String?) : State()
        data object AwaitingGoal : State()
        data object Thinking : State()
        data class TopicsReady(val topics: List<Topic>, val note: String) : State()
        data class Question(val text: String) : State()
        data class BriefReady(val brief: Brief, val note: String) : State()
        data object Planning : State()
        data class Ready(val plan: EditPlan, val note: String) : State()
        data class Failed(val message: String) : State()
    }

    // ── 可观察表面 ──
    private val _state = MutableStateFlow<State>(State.Idle)
    val state = _state.asStateFlow()
    private val _project = MutableStateFlow(initialProject)
    val project = _project.asStateFlow()
    // One-line notice; setNotice writes it together with noticeIsError so the UI can style errors.
    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()
    private val _noticeIsError = MutableStateFlow(false)
    val noticeIsError = _noticeIsError.asStateFlow()
    private val _steps = MutableStateFlow<List<DirectorStep>>(emptyList())
    val steps = _steps.asStateFlow()
    // Streaming model output, reset around each model call and kept bounded by appendLive.
    private val _liveText = MutableStateFlow("")
    val liveText = _liveText.asStateFlow()
    // Blob path of the most recently extracted keyframe during perception, used for a live
    // preview.
    private val _previewFrame = MutableStateFlow<String?>(null)
    val previewFrame = _previewFrame.asStateFlow()

    // ── 内部 ──
    private var pendingBrief: Brief? = initialProject.currentVersion?.brief
    // Conversation replay for the models: user messages become user payloads, Director and Editor
    // messages become assistant payloads, and system lines are dropped. Callers append the newest
    // user turn before asking a model, which is why model calls pass history.dropLast(1) next to
    // the turn itself.
    private val history = initialProject.messages.mapNotNull { m ->
        when (m.role) {
            ChatRole.USER -> ChatMessagePayload.user(m.text)
            ChatRole.DIRECTOR, ChatRole.EDITOR -> ChatMessagePayload.assistant(m.text)
            ChatRole.SYSTEM -> null
        }
    }.toMutableList()

    // Reads the flow on every access, so code that has just written _project sees its own update
    // on the next read.
    private val current: Project get() = _project.value

    val workDirectory: String get() = store.workDirectory(current.id)
    // True when every source is either transcribed or skipped and at least one has a transcript.
    // For example, one transcribed and one skipped source gives true, while all sources skipped
    // gives false and no sources at all also gives false.
    val hasTranscripts: Boolean get() =
        current.sources.all { current.transcripts[it.id] != null || it.id in current.skippedSourceIDs } &&
            current.sources.any { current.transcripts[it.id] != null }
    // Needs an earlier version to go back to. A current version found at index 1 or later gives
    // true; a missing ID (index -1) or the first version (index 0) gives false.
    val canRevert: Boolean get() {
        val id = current.currentVersionID ?: return false
        val idx = current.versions.indexOfFirst { it.id == id }
        return idx > 0
    }

    /** 能力清单；配乐总开关关着就把音乐能力从清单里拿掉 */
    private fun manifest(): CapabilityManifest =
        CapabilityManifest(accounts.accounts(), accounts.bindings()).also {
            // Removing MUSIC from the services means generateMusic finds no music binding while
            // the switch is off.
            if (!musicEnabled) it.services = it.services - Capability.MUSIC
        }

    // Pairs a resolved text model with its non-empty API key, so transport building needs no
    // further checks.
    private class BoundModel(val model: CapabilityManifest.TextModel, val apiKey: String)

    private fun setNotice(text: String?, isError: Boolean = false) {
        _notice.value = text
        _noticeIsError.value = isError
    }

    // Picks the director or editor binding from the manifest. It throws RoleUnbound when no model
    // is bound or the model name is empty, and KeyMissing when the account has no key or an empty
    // one. Callers catch these in their generic Exception branches and show them as Failed or as a
    // notice.
    private fun textModel(role: Role): BoundModel {
        val model = manifest().let { if (role == Role.DIRECTOR) it.director else it.editor }
        val bound = model?.takeIf { it.config.model.isNotEmpty() }
            ?: throw SessionError.RoleUnbound(role)
        val key = accounts.apiKey(bound.accountID)?.takeIf { it.isNotEmpty() }
            ?: throw SessionError.KeyMissing(role)
        return BoundModel(bound, key)
    }

    /** 建传输：流式增量进 liveText、用量记账；按端点套上 RelaxedToolChoiceTransport、
     *  MaxTokensTransport，试用账户再套配额守卫 */
    private fun makeTransport(model: CapabilityManifest.TextModel, apiKey: String): LLMTransport {
        // Streaming chunks go to appendLive, and usage reports go to record, which persists a
        // UsageRecord on the project.
        var transport: LLMTransport = transports.make(
            model.config,
            apiKey,
            { chunk -> appendLive(chunk) },
            { usage -> record(usage) },
        )
        // The wrappers nest in this order: the relaxed tool-choice wrapper innermost, then the
        // max-tokens cap, then the quota guard outermost.
        if (!model.forcedToolChoice) transport = RelaxedToolChoiceTransport(transport)
        val cap = model.maxTokens
        if (cap != null) transport = MaxTokensTransport(transport, cap)
        val quota = trialQuota
        // Only trial accounts are guarded, and only when a TrialQuota was injected.
        if (quota != null && isTrial(model.accountID)) {
            transport = QuotaGuardTransport(transport, quota)
        }
        return transport
    }

    // An unknown account ID or a null flag counts as non-trial, because the == true test fails.
    private fun isTrial(accountID: String): Boolean =
        accounts.accounts().firstOrNull { it.id == accountID }?.isTrial == true

    private fun appendLive(delta: String) {
        // Once appending pushes the buffer past 2000 characters it is cut to its last 1200. For
        // example, 1990 characters plus a 20-character chunk gives 2010, which is trimmed to the
        // final 1200.
        _liveText.update { v -> (v + delta).let { if (it.length > 2000) it.takeLast(1200) else it } }
    }

    private fun record(usage: Usage) {
        // Each usage callback appends a record tagged "model" with the current timestamp and
        // persists the project.
        updateProject { p -> p.copy(usage = p.usage + UsageRecord(now(), "model", usage.promptTokens, usage.completionTokens)) }
    }

    private fun updateProject(transform: (Project) -> Project) {
        // Applies the transform to the flow, then saves the value the flow holds afterwards.
        _project.update(transform)
        store.save(_project.value)
    }

    // ── 事实来源（素材概览）──
    private val facts: List<String> get() {
        val aliases = SourceAliases(current.transcripts)
        return current.sources.mapNotNull { s ->
            if (s.id in current.skippedSourceIDs) {
                "「${s.displayName}」：没有人声，已跳过，不在逐字稿里"
            } else {
                val t = current.transcripts[s.id] ?: return@mapNotNull null
                // The duration is truncated to whole seconds before splitting, e.g. 125.9 becomes
                // 2 min 5 s.
                val mins = t.duration.toInt() / 60
                val secs = t.duration.toInt() % 60
                val brightNote = if (t.brightCaptionArea) "，画面底部偏亮" else ""
                // Aliases keep real source IDs out of the prompt; the real ID is used when no
                // alias exists.
                val alias = aliases.realToAlias[s.id] ?: s.id
                "源 $alias「${s.displayName}」：时长 $mins 分 $secs 秒，" +
                    (if (t.burnedInCaptions) "原片已有字幕" else "原片没有字幕") + brightNote
            }
        }
    }

    // ── 画面 ──
    private fun sourceDirectory(sourceID: String): String =
        "${workDirectory}/${sourceID.replace("/", "_")}"

    /** 参考图（视觉端点用）：按素材分摊 [keyframeBudget] 张关键帧，每条素材内均匀抽取 */
    private val keyframeImages: List<ChatImage> get() {
        val images = mutableListOf<ChatImage>()
        val sources = current.sources
        if (sources.isEmpty()) return images
        // The budget is split evenly and the remainder goes to the first sources. For example, 12
        // frames over 5 sources gives base 2 and extra 2, so the counts are 3, 3, 2, 2, 2.
        val base = keyframeBudget / sources.size
        val extra = keyframeBudget % sources.size
        sources.forEachIndexed { i, source ->
            val transcript = current.transcripts[source.id] ?: return@forEachIndexed
            val frames = transcript.keyframes
            if (frames.isEmpty()) return@forEachIndexed
            // The count is capped at the number of keyframes the source has.
            val count = minOf((if (i < extra) 1 else 0) + base, frames.size)
            val dir = "${sourceDirectory(source.id)}/keyframes"
            (0 until count).map { frames[it * frames.size / count] }.forEach { k ->
                val bytes = blobs.read("$dir/${k.imagePath}") ?: return@forEach
                images += ChatImage(bytes, "[源 ${source.id} ${clock(k.time)}]")
            }
        }
        return images
    }

    /** 按句取帧：每句取开头稍后的那一帧，按素材分组交给 frameGrabber */
    private suspend fun frames(requests: List<FrameRequest>): List<ChatImage> {
        // Without a grabber no frames are fetched; askDirector also offers no provider in that
        // case.
        val frameGrabber = frameGrabber ?: return emptyList()
        val images = mutableListOf<ChatImage>()
        // Sources are handled in sorted ID order, so grab calls happen in a fixed sequence.
        val bySource = requests.groupBy { it.sourceID }.toSortedMap()
        for ((sourceID, wanted) in bySource) {
            val source = current.sources.find { it.id == sourceID } ?: continue
            val transcript = current.transcripts[sourceID] ?: continue
            val sentences = TranscriptFormatter.sentences(transcript)
            // Each requested sentence maps to 0.3 after its first word's start, clamped to 0.05
            // before the transcript's end and never below zero. For example, a word at 10.0 in a
            // 60-long transcript gives 10.3, and a word at 59.9 gives 59.95. Sentence or word
            // indices out of range are dropped.
            val sentenceTimes = wanted.mapNotNull { r ->
                val sentence = sentences.getOrNull(r.sentence) ?: return@mapNotNull null
                val word = transcript.words.getOrNull(sentence.startWordIndex) ?: return@mapNotNull null
                r.sentence to minOf(word.start + 0.3, maxOf(0.0, transcript.duration - 0.05))
            }
            if (sentenceTimes.isEmpty()) continue
            val cacheDir = "${sourceDirectory(sourceID)}/frames-ondemand"
            val keyframes = frameGrabber.grab(source, workDirectory, sentenceTimes.map { it.second }, cacheDir)
            for ((sentence, time) in sentenceTimes) {
                // Grabbed frames are matched back by exact equality with the requested time. A
                // sentence is skipped when no frame has that time or its cached bytes are missing.
                val k = keyframes.find { it.time == time } ?: continue
                val bytes = blobs.read("$cacheDir/${k.imagePath}") ?: continue
                images += ChatImage(bytes, "[源 $sourceID 句 ⟨$sentence⟩ ${clock(k.time)}]")
            }
        }
        return images
    }

    // ── 生命周期 ──
    /** 逐源转写：没有人声的素材跳过、别的素材照剪；硬失败就整体停下 */
    suspend fun start() {
        // Runs only from Idle, so calling it while perceiving or after landing does nothing;
        // retryPerception resets to Idle first.
        if (_state.value != State.Idle) return
        try {
            val sources = current.sources
            for ((i, source) in sources.withIndex()) {
                // Sources already transcribed or skipped are not redone, so a rerun resumes where
                // the last one stopped.
                if (current.transcripts[source.id] != null || source.id in current.skippedSourceIDs) continue
                // Each source gets its own timer, and the stage marks from the progress callback
                // feed logPerception.
                val timer = StageTimer(now())
                val keyframeDir = "${sourceDirectory(source.id)}/keyframes"
                val transcript = try {
                    perception.run(source, sourceDirectory(source.id)) { p ->
                        timer.mark(stageName(p))
                        _state.value = State.Perceiving(perceivingTitle(i, sources.size, p), stageDetail(p))
                        // Once at least one keyframe is done, the preview points at kf-<done>.jpg
                        // in the source's keyframe folder.
                        if (p is PerceptionProgress.ExtractingKeyframes && p.done > 0) {
                            _previewFrame.value = "$keyframeDir/kf-${p.done}.jpg"
                        }
                    }
                } catch (e: PerceptionError.NoSpeech) {
                    // A source with no speech is recorded as skipped and persisted, so later runs
                    // and hasTranscripts treat it as handled.
                    updateProject { it.copy(skippedSourceIDs = it.skippedSourceIDs + source.id) }
                    append(ChatRole.SYSTEM, localized("「%s」里没有人声，已跳过（无声画面暂时剪不进成片）。", source.displayName))
                    continue
                } catch (e: CancellationException) {
                    // Cancellation is rethrown before the generic catch so that coroutine
                    // cancellation is not reported as a failure; the same pattern recurs
                    // throughout this class.
                    throw e
                } catch (e: Exception) {
                    // Any other perception error stops the whole run; transcripts already saved
                    // for earlier sources are kept.
                    _state.value = State.Failed(describe(e, source))
                    return
                }
                timer.mark("done")
                // Each transcript is persisted as soon as it is ready, so a later failure does not
                // lose it.
                updateProject { it.copy(transcripts = it.transcripts + (source.id to transcript)) }
                logPerception(source, transcript, timer)
            }
            // Reaching this point without any transcript means every source was skipped or there
            // were no sources.
            if (!hasTranscripts) {
                _state.value = State.Failed(
                    localized("这些素材里都没有识别到人声。检查视频有没有人说话，或者到设置里换一种转写语言再重试。"),
                )
                return
            }
            // Resumes at the phase the current version implies, e.g. Ready when a plan already
            // exists.
            _state.value = landing(current.currentVersion)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.value = State.Failed(e.describe())
        }
    }

    // Posts a system chat line with the clip length, word count, speaker note, total time and
    // per-stage breakdown. When tracing is on, it also records a perception event.
    private fun logPerception(source: Source, transcript: Transcript, timer: StageTimer) {
        // The closing "done" mark is left out of both the breakdown and the traced stages.
        val stages = timer.stages.filter { it.first != "done" }
        val breakdown = stages
            .joinToString(" · ") { "${it.first} ${it.second.roundHalfAwayFromZero().toInt()}s" }
        val total = timer.total
        val speakersNote = if (transcript.hasMultipleSpeakers) {
            localized("，分出 %d 位说话人（%s）", transcript.speakers.size,
                transcript.speakers.joinToString(localized("、")))
        } else ""
        append(ChatRole.SYSTEM, localized(
            "听完了：片长 %s，%d 字%s，用时 %d 秒（%s）",
            clock(transcript.duration),
            transcript.words.size,
            speakersNote,
            total.roundHalfAwayFromZero().toInt(),
            breakdown,
        ))
        trace?.let {
            TracingTransport.record(it, mapOf(
                "at" to timer.startedAt,
                "event" to "perception",
                "source" to source.id,
                "videoSeconds" to transcript.duration,
                "words" to transcript.words.size,
                "seconds" to total,
                "stages" to stages.groupBy({ s -> s.first }, { s -> s.second })
                    .mapValues { (_, v) -> v.sum() },
            ))
        }
    }

    /** 清掉跳过记录，从头重新转写 */
    suspend fun retryPerception() {
        // Writes only when there is something to clear.
        if (current.skippedSourceIDs.isNotEmpty()) {
            updateProject { it.copy(skippedSourceIDs = emptyList()) }
        }
        // Forced back to Idle because start returns immediately from any other state.
        _state.value = State.Idle
        start()
    }

    // Records the turn in both the project chat and the model history before asking the Director;
    // answerQuestion takes the same steps.
    suspend fun submitGoal(goal: String) {
        append(ChatRole.USER, goal)
        history += ChatMessagePayload.user(goal)
        askDirector(goal)
    }

    suspend fun answerQuestion(answer: String) {
        append(ChatRole.USER, answer)
        history += ChatMessagePayload.user(answer)
        askDirector(answer)
    }

    // Runs one Director turn. It resets the live text and builds a transport for the bound
    // director model. It then sends the transcripts, the new turn, the earlier history, the facts,
    // optional images and the capability text. The outcome sets the next state. Failures become
    // Failed, and the live text is cleared on every exit except cancellation.
    private suspend fun askDirector(goal: String) {
        _state.value = State.Thinking
        _liveText.value = ""
        try {
            val bound = textModel(Role.DIRECTOR)
            val capabilities = manifest().promptText(exposedCapabilities)
            val director = Director(makeTransport(bound.model, bound.apiKey), profile, bound.model.config.model)
            // Only transcribed sources are sent, in source order.
            val transcripts = current.sources.mapNotNull { current.transcripts[it.id] }
            // Reference keyframes and on-demand frame fetching are offered only to vision models;
            // fetching also needs a frame grabber.
            val reference = if (bound.model.vision) keyframeImages else emptyList()
            val provider = if (bound.model.vision && frameGrabber != null) ::frames else null
            // history.dropLast(1) leaves out the turn just appended, because goal is passed
            // separately. The trailing lambda writes a marker with each fetch count n into the
            // live text.
            val outcome = director.proposeBrief(
                transcripts,
                goal,
                history.dropLast(1),
                facts,
                reference,
                capabilities,
                provider,
            ) { n -> appendLive("\n${localized("「取画面 ×%d」", n)}\n") }
            when (outcome) {
                is DirectorOutcome.BriefReady -> {
                    // Kept for approveBrief and as revise's fallback brief.
                    pendingBrief = outcome.brief
                    append(ChatRole.DIRECTOR, outcome.note)
                    history += ChatMessagePayload.assistant(outcome.note)
                    _state.value = State.BriefReady(outcome.brief, outcome.note)
                }
                is DirectorOutcome.Question -> {
                    append(ChatRole.DIRECTOR, outcome.text)
                    history += ChatMessagePayload.assistant(outcome.text)
                    _state.value = State.Question(outcome.text)
                }
                is DirectorOutcome.Topics -> {
                    // Topic briefs are persisted on the project. An empty topic list drops back to
                    // AwaitingGoal instead of showing an empty picker.
                    updateProject { it.copy(topics = outcome.topics.map { t -> t.brief }) }
                    append(ChatRole.DIRECTOR, outcome.note)
                    history += ChatMessagePayload.assistant(outcome.note)
                    _state.value = if (outcome.topics.isEmpty()) State.AwaitingGoal
                        else State.TopicsReady(outcome.topics, outcome.note)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SerializationException) {
            // Unparseable Director output gets a dedicated message that points to the model log.
            _state.value = State.Failed(localized(
                "编导给的方案格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）",
            ))
        } catch (e: Exception) {
            _state.value = State.Failed(e.describe())
        }
        _liveText.value = ""
    }

    // Does nothing without a pending brief. Otherwise it produces a first plan with no instruction
    // and no previous plan, labelled with a fixed user text.
    suspend fun approveBrief() {
        val brief = pendingBrief ?: return
        produce(brief, instruction = null, from = null, userText = localized("就这么剪"))
    }

    /** 为选中的每个选题建一个子工程并拷好关键帧，母片不动；任一条失败就删掉已建的，返回空列表 */
    fun approveTopics(selected: List<Topic>): List<Project> {
        // An empty selection creates nothing and leaves the state unchanged.
        if (selected.isEmpty()) return emptyList()
        val total = selected.size
        val children = mutableListOf<Project>()
        try {
            for ((index, topic) in selected.withIndex()) {
                // Children are numbered from 1 together with the total, e.g. the second of three
                // topics gets 2 and 3. Fresh IDs and a timestamp are passed, and so is the ID
                // generator itself.
                val child = Project.sliceChild(
                    current,
                    topic.brief,
                    topic.note,
                    index + 1,
                    total,
                    newID(),
                    now(),
                    newID,
                )
                store.save(child)
                copyKeyframes(child)
                children += child
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Rollback deletes every child already added to the list and ignores errors from each
            // delete.
            children.forEach { c -> try { store.delete(c.id) } catch (ignored: Exception) {} }
            setNotice(localized("切片没建成：%s", e.describe()))
            return emptyList()
        }
        // On success the parent records the choice and returns to AwaitingGoal, and the caller
        // receives the children.
        append(ChatRole.USER, localized("就剪这 %d 条", total))
        _state.value = State.AwaitingGoal
        return children
    }

    /** 子工程复用母片的转写：把每条素材的关键帧拷进新工程的工作目录 */
    private fun copyKeyframes(child: Project) {
        val childDir = store.workDirectory(child.id)
        for (source in current.sources) {
            val transcript = current.transcripts[source.id] ?: continue
            // Same slug rule as sourceDirectory, used for both the parent and the child paths.
            val slug = source.id.replace("/", "_")
            for (keyframe in transcript.keyframes) {
                // Missing keyframe blobs are skipped instead of failing the copy.
                val data = blobs.read("$workDirectory/$slug/keyframes/${keyframe.imagePath}") ?: continue
                blobs.write("$childDir/$slug/keyframes/${keyframe.imagePath}", data)
            }
        }
    }

    // Needs a current version with a plan and a brief, taking the version's brief or else
    // pendingBrief; otherwise it returns without recording the instruction. Requests that only
    // touch settings are applied directly. Everything else goes to the Editor with the old plan.
    suspend fun revise(instruction: String) {
        val version = current.currentVersion ?: return
        val plan = version.plan ?: return
        val brief = version.brief ?: pendingBrief ?: return
        append(ChatRole.USER, instruction)
        history += ChatMessagePayload.user(instruction)

        var intent = RevisionIntent.parse(instruction)
        if (!musicEnabled) intent = intent.copy(music = null) // 总开关关着就丢掉配乐意图
        if (intent.isSettingsOnly) {
            applySettingsOnly(intent, plan, brief, instruction)
            return
        }

        // A target duration parsed from the instruction overrides the brief's. For example,
        // targetSeconds 60 gives a brief copy with targetDurationSeconds 60, and the other fields
        // stay as they were.
        val revisedBrief = intent.targetSeconds?.let { brief.copy(targetDurationSeconds = it) } ?: brief
        produce(revisedBrief, instruction = instruction, from = plan, userText = instruction, intent = intent)
    }

    /** 设置改稿（换字幕 / 改标题 / 换配乐）：确定性动作，不调剪辑师 */
    private suspend fun applySettingsOnly(intent: RevisionIntent, plan: EditPlan, brief: Brief, instruction: String) {
        setNotice(null)
        _liveText.value = ""
        // Shows a single set_options step while the change is applied, which may include
        // generating music.
        _steps.value = listOf(DirectorStep("set_options", localized("按你的要求改设置")))
        _state.value = State.Planning
        try {
            val changed = apply(intent, plan)
            val note = Companion.describeSettingChange(intent, changed)
            // The version is built from the existing brief and the changed plan. It is saved and
            // then published as current. Unlike produce, this path creates a version even when
            // nothing changed.
            val version = PlanVersion(newID(), now(), instruction, note, brief, changed)
            val next = current.copy(versions = current.versions + version, currentVersionID = version.id)
            store.save(next)
            _project.value = next
            append(ChatRole.EDITOR, note, version.id)
            history += ChatMessagePayload.assistant(note)
            _state.value = State.Ready(changed, note)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setNotice(localized("这次没改成：%s", e.describe()), isError = true)
            // On failure the previous plan and the current version's note are restored as Ready,
            // with the error shown in the notice.
            _state.value = State.Ready(plan, current.currentVersion?.aiNote ?: "")
        }
    }

    /** 把设置意图落到稿子上 */
    private suspend fun apply(intent: RevisionIntent, plan: EditPlan): EditPlan {
        var next = plan
        val captionStyle = intent.captionStyle
        if (captionStyle != null) {
            next = next.copy(captionStyleID = captionStyle)
            // 原片判定自带字幕、用户仍要字幕：撤掉那条判定，并在 notice 里说明可能重影
            if (current.sources.any { s -> current.transcripts[s.id]?.burnedInCaptions == true } && captionStyle != "none") {
                // Clears the burned-in flag on every transcript and persists the result, so facts
                // and later caption choices stop treating the footage as captioned.
                val cleared = current.copy(
                    transcripts = current.transcripts.mapValues { (_, t) -> t.copy(burnedInCaptions = false) },
                )
                store.save(cleared)
                _project.value = cleared
                setNotice(localized(
                    "之前判定原片自带字幕，按你的要求还是加上了；要是重影就说「不要字幕」。",
                ))
            }
        }
        // A blank title means no title card. Otherwise the trimmed text is cut by
        // DisplayWidth.truncate and given 2.0 as the card's duration.
        val withTitle = when (val title = intent.title) {
            is RevisionIntent.TitleChange.Set -> {
                val text = title.text.trim()
                next.copy(titleCard = if (text.isNotEmpty())
                    TitleCard(DisplayWidth.truncate(text), 2.0) else null)
            }
            is RevisionIntent.TitleChange.Remove -> next.copy(titleCard = null)
            null -> next
        }
        return when (val music = intent.music) {
            is RevisionIntent.MusicChange.Remove -> withTitle.copy(music = null)
            is RevisionIntent.MusicChange.Mood -> withTitle.copy(music = generateMusic(music.mood) ?: withTitle.music)
            null -> withTitle
        }
    }

    /** 没有配乐端点或生成失败就不配（一个可选资源不该卡住改稿） */
    private suspend fun generateMusic(mood: String): MusicSpec? {
        // A blank mood returns null before any other check.
        val mood = mood.trim().ifEmpty { return null }
        if (!musicEnabled) return null
        val binding = manifest().services[Capability.MUSIC]
        // When a quota is present, TrialQuota.allowsMusic decides from whether the music account
        // is a trial and whether the quota is exhausted. A refusal sets a notice and traces an
        // error event.
        if (binding != null && trialQuota != null
            && !TrialQuota.allowsMusic(isTrial(binding.accountID), trialQuota.isExhausted)
        ) {
            setNotice(localized("试用额度已用完，这版没配乐。"))
            trace?.let { TracingTransport.record(it, mapOf(
                "at" to now(), "event" to "music", "mood" to mood, "error" to "试用额度已用完",
            )) }
            return null
        }
        // Needs a bound account with a non-empty key, plus a client from the factory, which may
        // itself return null.
        val boundKey = binding?.accountID?.let { accounts.apiKey(it) }?.takeIf { it.isNotEmpty() }
        val client = if (binding != null && boundKey != null) {
            musicClient(binding.spec.baseURL, boundKey, binding.model)
        } else null
        if (client == null) {
            setNotice(localized("没有账户提供配乐能力，这版没配乐。"))
            trace?.let { TracingTransport.record(it, mapOf(
                "at" to now(), "event" to "music", "mood" to mood, "error" to "没有账户提供配乐能力",
            )) }
            return null
        }
        // The step label shows at most 30 characters of the mood.
        _steps.update { it + DirectorStep("set_music", localized("生成配乐：%s", mood.take(30))) }
        val started = TimeSource.Monotonic.markNow()
        // 配乐事件只记时长和字节数，不记内容
        val event = mutableMapOf<String, Any>("at" to now(), "event" to "music", "mood" to mood)
        var clip: MusicClient.Generated? = null
        var spec: MusicSpec? = null
        try {
            val generated = client.generateInstrumental("$mood，无人声背景音乐，适合口播视频垫底")
            // Each clip gets a fresh file under music/ in the work directory, and the spec stores
            // that relative name.
            val name = "music/music-${newID()}.mp3"
            blobs.write("$workDirectory/$name", generated.mp3)
            spec = MusicSpec(mood, 0.2, 1.0, name)
            clip = generated
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors other than cancellation are recorded in the trace event and turned into a
            // null result with a notice; they are not rethrown.
            event["error"] = e.toString()
        }
        if (clip != null) {
            event["musicSeconds"] = clip.durationSeconds
            event["bytes"] = clip.mp3.size
        } else {
            setNotice(localized("配乐没生成成功，先不配。"))
        }
        // Elapsed time in seconds with millisecond precision, e.g. 2345 ms becomes 2.345.
        event["seconds"] = started.elapsedNow().inWholeMilliseconds / 1000.0
        trace?.let { TracingTransport.record(it, event) }
        return spec
    }

    // Builds a plan with the Editor and stores it as a new version. With both an instruction and a
    // previous plan it revises that plan; otherwise it proposes a first plan. Settings are then
    // fixed deterministically, and the Editor reviews the result to write the user-facing note. A
    // revision that leaves the plan unchanged creates no version. The prior state is remembered so
    // a failed revision can fall back to the last plan.
    private suspend fun produce(
        brief: Brief,
        instruction: String?,
        from: EditPlan?,
        userText: String,
        intent: RevisionIntent? = null,
    ) {
        val previous = _state.value
        setNotice(null)
        _steps.value = emptyList()
        _liveText.value = ""
        _state.value = State.Planning
        try {
            val bound = textModel(Role.EDITOR)
            val capabilities = manifest().promptText(exposedCapabilities)
            val editor = Editor(makeTransport(bound.model, bound.apiKey), profile, bound.model.config.model)
            _steps.update {
                it + DirectorStep(
                    "plan_cut",
                    if (instruction == null) localized("剪辑师照草案剪片") else localized("剪辑师按你的要求修改"),
                )
            }
            // 时长离目标太远时剪辑师返工一次
            val onRetry: () -> Unit = {
                _liveText.value = ""
                _steps.update {
                    it + DirectorStep("plan_cut", localized("时长离目标太远，剪辑师返工一次"))
                }
            }
            val result: EditorResult = if (instruction != null && from != null) {
                // The previous plan is repackaged as a SentencePlan from its proposed sentences,
                // or an empty list when there are none, together with its settings.
                val sp = SentencePlan(
                    from.proposed ?: emptyList(),
                    from.captionStyleID,
                    from.titleCard,
                    from.music,
                    from.aspect,
                )
                editor.revisePlan(
                    instruction,
                    sp,
                    brief,
                    current.transcripts,
                    captionStyles,
                    history.dropLast(1),
                    capabilities,
                    onRetry,
                )
            } else {
                editor.proposePlan(brief, current.transcripts, captionStyles, capabilities, onRetry)
            }
            val plan = result.plan
            _liveText.value = ""

            val finalPlan = if (from != null) {
                // 改稿沿用上一版的字幕、标题卡和配乐，再落本次的设置意图
                val base = plan.copy(
                    captionStyleID = from.captionStyleID,
                    titleCard = from.titleCard,
                    music = from.music,
                )
                // The intents from this instruction are then applied on top of the carried-over
                // settings.
                if (intent != null) apply(intent, base) else base
            } else {
                // 首版的设置按 brief 确定性地落：原片自带字幕就不加，画面底部偏亮时白字换黑底条
                val burnedIn = current.sources.any { current.transcripts[it.id]?.burnedInCaptions == true }
                val requested = brief.captionStyle.trim()
                // Burned-in captions or an explicit none give none, a known style ID is kept, and
                // anything else falls back to clean. For example, bold with no burned-in captions
                // stays bold, and an unknown ID becomes clean.
                var caption = if (burnedIn || requested == "none") "none"
                    else if (requested in captionStyles) requested else "clean"
                // Clean becomes bar when any source has a bright caption area, including when
                // clean was requested explicitly.
                if (caption == "clean" && current.sources.any { current.transcripts[it.id]?.brightCaptionArea == true }) {
                    caption = "bar"
                }
                val title = brief.title.trim()
                val mood = brief.musicMood.trim()
                // Music is generated only when it is enabled and the trimmed, lowercased mood is
                // not a no-music word; e.g. "None" or 不配 skip generation.
                val wantsMusic = musicEnabled && mood.isNotEmpty() && mood.lowercase() !in noMusicWords
                val music = if (wantsMusic) generateMusic(mood) else null
                plan.copy(
                    captionStyleID = caption,
                    titleCard = if (title.isEmpty()) null else TitleCard(DisplayWidth.truncate(title), 2.0),
                    music = music,
                )
            }

            _steps.update { it + DirectorStep("review", localized("剪辑师复验成片")) }
            val summary = Companion.describe(finalPlan, current.transcripts)
            // The review text is the plan summary, followed by any Editor warnings as a correction
            // list, then the source coverage and recent user turns from reviewContext.
            val reviewText = (if (result.warnings.isNotEmpty()) {
                summary + "\nApp 修正记录：\n" + result.warnings.joinToString("\n") { "- $it" }
            } else summary) + reviewContext(finalPlan)
            // 复验用的 brief：素材 id 换成别名，字幕和标题按成片实际状态
            val aliases = SourceAliases(current.transcripts)
            val reviewBrief = brief.copy(
                scriptDraft = brief.scriptDraft.map { line ->
                    line.copy(sourceID = aliases.realToAlias[line.sourceID] ?: line.sourceID)
                },
                captionStyle = finalPlan.captionStyleID,
                title = finalPlan.titleCard?.text ?: "",
            )
            // When the instruction included settings, the review is told which of them the app
            // already applied so they are not judged as unhandled.
            val reviewInstruction = if (intent != null && instruction != null &&
                (intent.captionStyle != null || intent.title != null || intent.music != null)
            ) {
                instruction + "\n（其中设置类的部分 App 已经直接落实：" +
                    Companion.describeSettingChange(intent, finalPlan) +
                    " 判断 instructionHandled 时按成片实际状态算，这些不算剪辑师没做。）"
            } else instruction
            val note = try {
                // The review uses the first transcript's locale, which is null when there are no
                // transcripts.
                val locale = current.transcripts.values.firstOrNull()?.locale
                editor.review(finalPlan, reviewText, reviewBrief, facts, reviewInstruction, locale).userText
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 复验失败不拦成片，退回剪辑师自己的说明
                result.note
            }
            // Warnings are also appended to the note the user sees, joined with the localized
            // separator.
            val text = if (result.warnings.isNotEmpty()) {
                note + "\n" + localized("修正记录：%s", result.warnings.joinToString(localized("；")))
            } else note

            _liveText.value = ""
            // 改稿后计划没变：不落成新版本，当前版本照留
            val currentVersion = current.currentVersion
            // A revision whose final plan equals the previous one posts the note but saves no
            // version, and Ready keeps the current version's note.
            if (from != null && finalPlan == from && currentVersion != null) {
                setNotice(localized("这条要求剪辑层做不到，计划没变。"))
                append(ChatRole.EDITOR, text)
                history += ChatMessagePayload.assistant(text)
                _state.value = State.Ready(finalPlan, currentVersion.aiNote)
                return
            }
            // The version records the user text, the note, the brief used and the final plan, and
            // becomes current.
            val version = PlanVersion(newID(), now(), userText, text, brief, finalPlan)
            updateProject {
                it.copy(versions = it.versions + version, currentVersionID = version.id)
            }
            append(ChatRole.EDITOR, text, version.id)
            history += ChatMessagePayload.assistant(text)
            _state.value = State.Ready(finalPlan, text)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val currentVersion = current.currentVersion
            // A failed revision started from Ready returns to the previous plan with an error
            // notice. Other failures become Failed, with a dedicated message for unparseable
            // Editor output.
            if (previous is State.Ready && from != null && currentVersion != null) {
                setNotice(localized("这次没改成：%s", e.describe()), isError = true)
                _state.value = State.Ready(from, currentVersion.aiNote)
            } else if (e is SerializationException) {
                _state.value = State.Failed(localized(
                    "剪辑师给的计划格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）",
                ))
            } else {
                _state.value = State.Failed(e.describe())
            }
        }
        _liveText.value = ""
    }

    // Moves the current pointer one version back without removing later versions, so repeated
    // calls step further back. The state becomes Ready only when the target version has a plan.
    fun revert() {
        val id = current.currentVersionID ?: return
        val idx = current.versions.indexOfFirst { it.id == id }
        if (idx <= 0) return
        val target = current.versions[idx - 1]
        updateProject { it.copy(currentVersionID = target.id) }
        setNotice(localized("已回到上一版"))
        target.plan?.let { _state.value = State.Ready(it, target.aiNote) }
    }

    // Each chat line gets a fresh ID and timestamp and is persisted; versionID links an Editor
    // note to the version it produced.
    private fun append(role: ChatRole, text: String, versionID: String? = null) {
        updateProject {
            it.copy(messages = it.messages + ChatMessage(newID(), role, text, versionID, now()))
        }
    }

    // ── 工具 ──

    /** 复验上下文：多素材时列出各素材用了几段，再附用户最近 3 句原话 */
    private fun reviewContext(plan: EditPlan): String {
        // Only transcribed sources count, and coverage is listed only when more than one of them
        // exists.
        val sources = current.sources.filter { current.transcripts[it.id] != null }
        val aliases = SourceAliases(current.transcripts)
        val coverage = if (sources.size > 1) {
            // Clips are merged before counting, so the counts are per merged segment, not per raw
            // clip.
            val merged = ClipResolver.mergeContiguous(plan.clips)
            "\n素材使用：\n" + sources.joinToString("\n") { s ->
                val clips = merged.count { it.sourceID == s.id }
                "- 源 ${aliases.realToAlias[s.id] ?: s.id}「${s.displayName}」：$clips 段"
            }
        } else ""
        // 用户原话：复验靠它判断要求有没有落实
        val userTurns = current.messages.filter { it.role == ChatRole.USER }.takeLast(3)
        val words = if (userTurns.isEmpty()) "" else
            "\n用户说过的话（最近 3 句）：\n" + userTurns.joinToString("\n") { "- ${it.text}" }
        return coverage + words
    }

    companion object {
        /** 参考图总张数 */
        const val keyframeBudget = 12
        /**
         * Known caption style IDs; none is handled separately as no captions.
         */
        val captionStyles = setOf("clean", "bar", "bold")
        /**
         * Moods that mean no music, matched after trimming and lowercasing.
         */
        private val noMusicWords = setOf("无", "不配乐", "不配", "none", "no")
        /**
         * MUSIC is exposed by default, but manifest still drops the music service while
         * musicEnabled is false.
         */
        val defaultExposedCapabilities = setOf(Capability.MUSIC)

        /**
         * Any ID not listed, clean included, is shown with the plain white name.
         */
        internal fun captionName(id: String): String = when (id) {
            "bar" -> localized("黑底条")
            "bold" -> localized("黄底大字")
            "none" -> localized("不加字幕")
            else -> localized("干净白字")
        }

        /** 重开工程的落点：有计划落 Ready，有 brief 落 BriefReady，其余回到等目标 */
        internal fun landing(version: PlanVersion?): State {
            if (version == null) return State.AwaitingGoal
            // A plan takes precedence over a brief.
            version.plan?.let { return State.Ready(it, version.aiNote) }
            version.brief?.let { return State.BriefReady(it, version.aiNote) }
            return State.AwaitingGoal
        }

        /**
         * Builds the confirmation from what the intent asked for and what the plan actually holds,
         * so a music change that did not happen is reported as kept.
         */
        internal fun describeSettingChange(intent: RevisionIntent, plan: EditPlan): String {
            val parts = mutableListOf<String>()
            intent.captionStyle?.let { parts += localized("把字幕换成%s", captionName(plan.captionStyleID)) }
            when (val title = intent.title) {
                is RevisionIntent.TitleChange.Set ->
                    parts += plan.titleCard?.let { localized("把标题改成「%s」", it.text) } ?: localized("去掉标题卡")
                is RevisionIntent.TitleChange.Remove -> parts += localized("去掉标题卡")
                null -> {}
            }
            when (val music = intent.music) {
                is RevisionIntent.MusicChange.Remove -> parts += localized("去掉配乐")
                is RevisionIntent.MusicChange.Mood -> {
                    val mood = music.mood.trim()
                    // Music counts as changed only when the plan's style description equals the
                    // trimmed mood. For example, mood calm with a spec described as calm reports a
                    // replacement, while a kept old track reports that the change failed.
                    parts += if (plan.music?.styleDescription == mood) localized("把配乐换成「%s」", mood)
                        else localized("配乐没换成，先留着原来那条")
                }
                null -> {}
            }
            return if (parts.isEmpty()) localized("设置没变，内容没动。")
                   else localized("已%s，内容没动。", parts.joinToString(localized("、")))
        }

        /** 方案摘要：逐段文字与时长，再加标题卡、字幕、音乐和总时长 */
        fun describe(plan: EditPlan, transcripts: Map<String, Transcript>): String {
            val merged = ClipResolver.mergeContiguous(plan.clips)
            val units = ClipResolver.renderUnits(plan.clips, transcripts)
            // Render units are timed one by one, each with its position among all units passed to
            // timeRange.
            val unitDurations = units.mapIndexedNotNull { i, clip ->
                transcripts[clip.sourceID]?.let { t ->
                    clip to ClipResolver.timeRange(
                        clip, t, position = ClipResolver.Position.of(i, units.size),
                    ).duration
                }
            }
            val lines = mutableListOf<String>()
            var total = 0.0
            for ((i, clip) in merged.withIndex()) {
                // Segments whose source has no transcript are left out of the lines and the total,
                // but numbering still counts them.
                val t = transcripts[clip.sourceID] ?: continue
                // Each merged segment sums the durations of units from the same source whose word
                // range lies inside its own.
                val dur = unitDurations.filter { (c, _) ->
                    c.sourceID == clip.sourceID && c.startWordIndex >= clip.startWordIndex && c.endWordIndex <= clip.endWordIndex
                }.sumOf { it.second }
                total += dur
                val text = TranscriptFormatter.sentenceText(
                    t.words.subList(clip.startWordIndex, clip.endWordIndex + 1), t.locale,
                )
                // Text longer than 40 characters is cut to 40 and followed by an ellipsis.
                val shown = text.take(40) + if (text.length > 40) "…" else ""
                lines += "${i + 1}. [${clip.purpose}] $shown（${dur.roundHalfAwayFromZero().toInt()} 秒）"
            }
            plan.titleCard?.let { lines += "标题卡「${it.text}」${it.durationSeconds.toInt()} 秒" }
            lines += "字幕：${plan.captionStyleID}；音乐：${plan.music?.styleDescription ?: "无"}"
            // The total leaves out the title card, while the segment count includes every merged
            // segment.
            lines += "总时长约 ${total.roundHalfAwayFromZero().toInt()} 秒（不含标题卡），共 ${merged.size} 段。"
            return lines.joinToString("\n")
        }
    }
}

/**
 * Maps progress events to the stage labels that StageTimer records; Done maps to the untranslated
 * "done" marker that logPerception filters out.
 */
private fun stageName(p: PerceptionProgress): String = when (p) {
    is PerceptionProgress.PreparingModel -> localized("准备模型")
    PerceptionProgress.ExtractingAudio -> localized("读声音")
    is PerceptionProgress.Transcribing -> localized("听")
    is PerceptionProgress.ExtractingKeyframes -> localized("看画面")
    PerceptionProgress.CheckingCaptions -> localized("查字幕")
    PerceptionProgress.Done -> "done"
}
