/*
 * Takes one project from imported footage to saved cut plans and reports each phase to a UI
 * through state flows. start() runs perception on every source that has no index yet. It then
 * restores the saved version or diagnosis, or asks the director model for cut directions.
 * chooseOption, submitGoal and answerQuestion go through askDirector and end in a pending brief or
 * a question. approveBrief and revise go through produce, where the editor model plans, music and
 * settings are applied, the editor reviews the result, and commit stores a new version. Each
 * document change passes through updateDocument, which saves it at once, and each chat turn is
 * kept both in the stored messages and in the in-memory history sent to the models.
 */
package dordarex.footage.session

import dordarex.brain.ChatImage
import dordarex.brain.ChatMessagePayload
import dordarex.brain.LLMTransport
import dordarex.brain.MaxTokensTransport
import dordarex.brain.RelaxedToolChoiceTransport
import dordarex.brain.ReplyLanguage
import dordarex.brain.RevisionIntent
import dordarex.brain.SourceAliases
import dordarex.brain.TracingTransport
import dordarex.brain.Usage
import dordarex.brain.capabilities.CapabilityManifest
import dordarex.brain.capabilities.TrialQuota
import dordarex.footage.brain.ContactSheet
import dordarex.footage.brain.FootageCatalog
import dordarex.footage.brain.FootageDirector
import dordarex.footage.brain.FootageDirectorOutcome
import dordarex.footage.brain.FootageEditor
import dordarex.footage.brain.FootagePrompts
import dordarex.footage.brain.SheetRenderer
import dordarex.footage.brain.ShotRequest
import dordarex.footage.model.CutOption
import dordarex.footage.model.FootageBrief
import dordarex.footage.model.FootageDiagnosis
import dordarex.footage.model.FootageDocument
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.FootagePlan
import dordarex.footage.model.FootageVersion
import dordarex.footage.model.SegmentKind
import dordarex.footage.render.MusicAutomation
import dordarex.footage.render.MusicLibrary
import dordarex.footage.resolve.FootageResolver
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.MusicSpec
import dordarex.protocol.Project
import dordarex.protocol.Source
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.UsageRecord
import dordarex.protocol.localized
import dordarex.protocol.roundHalfAwayFromZero
import dordarex.session.AccountStore
import dordarex.session.BlobStore
import dordarex.session.DirectorStep
import dordarex.session.ProjectStore
import dordarex.session.QuotaGuardTransport
import dordarex.session.Role
import dordarex.session.SessionError
import dordarex.session.TransportFactory
import dordarex.session.describe

import java.util.concurrent.CancellationException

import kotlin.time.Clock
import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.SerializationException

/**
 * 素材剪的会话：导入 → 感知 → 编导给方向 / 出方案卡 → 剪辑师出计划 → 复验 → 落版；
 * 修改 = 改计划重出。
 */
class FootageSession(
    initialProject: Project,
    private val store: ProjectStore,
    private val footageStore: FootageStore,
    private val blobs: BlobStore,
    private val perception: FootagePerceptionRunner,
    private val transports: TransportFactory,
    private val accounts: AccountStore,
    private val sheetRenderer: SheetRenderer? = null,
    private val prompts: FootagePrompts = FootagePrompts.load(),
    private val now: () -> String = { Clock.System.now().toString() },
    private val newID: () -> String = { Uuid.random().toString() },
    private val onTrace: ((String) -> Unit)? = null,
    private val quota: TrialQuota? = null,
) {
    // Phases the UI renders. Perceiving, Diagnosing, Thinking and Planning are set while work
    // runs. The others are resting points that wait for user input: OptionsReady, AwaitingGoal,
    // Question, BriefReady, Ready and Failed. Idle is also where a cancelled perception or
    // diagnosis returns.
    sealed class State {
        /** 还没开始看素材。 */
        data object Idle : State()
        /** 正在看素材；detail 是当前阶段的细节。 */
        data class Perceiving(val title: String, val detail: String?) : State()
        /** 编导在想。 */
        data object Thinking : State()
        /** 编导反问。 */
        data class Question(val text: String) : State()
        /** 方案卡在手：等批准。 */
        data class BriefReady(val brief: FootageBrief, val note: String) : State()
        /** 剪辑师出计划 + 复验中。 */
        data object Planning : State()
        /** 成片计划就绪。 */
        data class Ready(val plan: FootagePlan, val note: String) : State()
        /** 失败；输入可继续。 */
        data class Failed(val message: String) : State()
        /** 编导在看素材给方向。 */
        data object Diagnosing : State()
        /** 方向已给出，等用户选一个。 */
        data class OptionsReady(val diagnosis: FootageDiagnosis) : State()
        /** 没有候选方向，等用户自己说目标。 */
        data object AwaitingGoal : State()
    }

    // Fixed at construction and never replaced, so the source list read by every method is the one
    // the session was created with.
    val project: Project = initialProject

    // Written only from within this class; callers observe it through state.
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    // Loads the saved document for this project, or starts an empty one for its id. Every later
    // read goes through doc and every write goes through updateDocument.
    private val _document = MutableStateFlow(footageStore.load(initialProject.id) ?: FootageDocument(initialProject.id))
    val document: StateFlow<FootageDocument> = _document.asStateFlow()
    // A snapshot of the current value, so read it again after any updateDocument rather than
    // keeping an old copy.
    private val doc: FootageDocument get() = _document.value

    /** 一次性告知（失败 / 提示）；UI 自己吞。 */
    private val _notice = MutableStateFlow<String?>(null)
    // Cleared at the start of produce and by disconnect, so a stale message does not carry over
    // into a new run.
    val notice: StateFlow<String?> = _notice.asStateFlow()
    // Kept separate from the text, so setNotice must write both together to keep them matching.
    private val _noticeIsError = MutableStateFlow(false)
    /** 上面那条是不是坏消息。 */
    val noticeIsError: StateFlow<Boolean> = _noticeIsError.asStateFlow()

    /** 正在写的一轮模型输出（流式可见）。 */
    private val _liveText = MutableStateFlow("")
    // Reset to empty before and after each model call, so it only ever shows the turn in progress.
    val liveText: StateFlow<String> = _liveText.asStateFlow()

    // Emptied at the start of produce, then filled with a planning step, an optional retry step
    // and a review step.
    private val _steps = MutableStateFlow<List<DirectorStep>>(emptyList())
    val steps: StateFlow<List<DirectorStep>> = _steps.asStateFlow()

    /** 感知阶段的实况画面：最新一镜的图片路径。 */
    private val _previewFrame = MutableStateFlow<String?>(null)
    // Holds a full file path. The perception callback sets it while labeling, and start sets it to
    // the last shot of each finished source.
    val previewFrame: StateFlow<String?> = _previewFrame.asStateFlow()

    /** 当前待定的方案卡（等 approve）。 */
    private var pendingBrief: FootageBrief? = doc.currentVersion?.brief

    /** 本会话的对话历史（跨编导 / 剪辑师），从已存的消息恢复。 */
    private val history = mutableListOf<ChatMessagePayload>().apply {
        // Rebuilds the model history from the stored messages. Director and editor turns both
        // become assistant turns, and system notices such as skipped-source messages are left out,
        // so the models never see them.
        for (m in doc.messages) {
            when (m.role) {
                ChatRole.USER -> add(ChatMessagePayload.user(m.text))
                ChatRole.DIRECTOR, ChatRole.EDITOR -> add(ChatMessagePayload.assistant(m.text))
                ChatRole.SYSTEM -> Unit
            }
        }
    }

    // Clearing with null also resets the error flag to false.
    private fun setNotice(text: String?, isError: Boolean = false) {
        _notice.value = text
        _noticeIsError.value = isError
    }

    /** 改文档并落盘。 */
    private fun updateDocument(transform: (FootageDocument) -> FootageDocument) {
        // The save reads the value after the update, so the stored file always matches what
        // observers just received.
        _document.update(transform)
        footageStore.save(_document.value)
    }

    // MARK: - 启动（导入之后）

    val workDirectory: String get() = store.workDirectory(project.id)

    /** 某条素材的 workdir 子目录；id 里的 "/" 在文件系统上拍平成 "_"。 */
    fun sourceWorkDirectory(sourceID: String): String =
        "${store.workDirectory(project.id)}/${sourceID.replace("/", "_")}"
    // False when the project has no sources, and false while any single source still lacks an
    // index.
    val hasIndexes: Boolean get() =
        project.sources.isNotEmpty() && project.sources.all { doc.indexes[it.id] != null }

    /** 有没有看空的素材（既没镜头也没人声）。 */
    val hasEmptyIndexes: Boolean get() =
        doc.indexes.values.any { it.shots.isEmpty() && !it.hasSpeech }

    /** 当前版本前面还有版本时才能回退。 */
    val canRevert: Boolean get() {
        // Returns false when no version is current.
        val currentID = doc.currentVersionID ?: return false
        // indexOfFirst returns -1 for an unknown id and 0 for the first version, so only a
        // position of 1 or more allows a revert.
        return doc.versions.indexOfFirst { it.id == currentID } > 0
    }

    /** 开始 / 续看素材：只看还没有索引的素材；已有索引的（含看空的）一概跳过，
     * 重看空的要先调 [retryPerception]。 */
    suspend fun start() {
        // Runs only from Idle. After a failure the state is Failed, so callers go through
        // retryPerception, which forces Idle first.
        if (_state.value != State.Idle) return
        val sources = project.sources
        // The index feeds the label: the second of three sources reads "第 2 / 3 段".
        for ((i, source) in sources.withIndex()) {
            // Resuming skips every source with any saved index, including placeholders written for
            // unreadable footage.
            if (doc.indexes[source.id] != null) continue
            val dir = sourceWorkDirectory(source.id)
            val label = localized("第 %d / %d 段", i + 1, sources.size)
            // One timer per source, started at the current timestamp string. Each progress
            // callback marks the stage name it is in.
            val timer = StageTimer(now())
            val index = try {
                // The callback runs for every progress report. It updates the timer and the
                // Perceiving title/detail before the preview check below.
                perception.run(source, dir) { progress ->
                    timer.mark(stageName(progress))
                    _state.value = State.Perceiving(
                        "$label · ${stageTitle(progress)}", stageDetail(progress))
                    // 实况画面：扫一镜换一张。
                    if (progress is FootageProgress.Labeling && progress.done > 0) {
                        // Only while labeling, and only once at least one shot is done, so the
                        // preview never points at a frame that does not exist yet.
                        progress.latestFramePath?.let { _previewFrame.value = it }
                    }
                }
            } catch (e: NoPictureException) {
                // 读不到画面：记一个空索引占位并跳过这条。
                updateDocument {
                    // Stores a zero-duration index under the source id. That key is what makes
                    // later runs of start skip this source.
                    it.copy(indexes = it.indexes + (source.id to FootageIndex(source.id, 0.0)))
                }
                append(ChatRole.SYSTEM, localized("「%s」读不到画面，已跳过。", source.displayName))
                continue
            } catch (e: CancellationException) {
                // Cancelling puts the state back to Idle so start can be called again, then
                // rethrows so the coroutine still cancels.
                _state.value = State.Idle
                throw e
            } catch (e: Exception) {
                // Any other failure stops the loop. Indexes already saved for earlier sources
                // stay, and the remaining sources wait for a retry.
                _state.value = State.Failed(
                    localized("「%s」这条素材没能处理：%s", source.displayName, e.describe()))
                return
            }
            // Closes the last stage. logPerception drops this "done" entry from the per-stage
            // totals.
            timer.mark("done")
            updateDocument { it.copy(indexes = it.indexes + (source.id to index)) }
            // The shot image path is relative to the source's work directory, so it is prefixed
            // with dir here.
            index.shots.lastOrNull()?.let { _previewFrame.value = "$dir/${it.imagePath}" }
            logPerception(source, index, timer)
        }
        // 全部素材既没画面也没人声 → 没法剪。
        if (doc.indexes.values.all { it.shots.isEmpty() && !it.hasSpeech }) {
            // Also reached when the document has no indexes at all, since all() over an empty
            // collection is true.
            _state.value = State.Failed(localized("这些素材既没有画面也没有人声，没法剪。"))
            return
        }
        when {
            // Resume order: a saved version wins, then a saved diagnosis; only when neither exists
            // does the director get asked again.
            doc.currentVersion != null -> doc.currentVersion!!.let { v ->
                _state.value = v.plan?.let { State.Ready(it, v.aiNote) } ?: State.BriefReady(v.brief, v.aiNote)
            }
            // Restores the saved diagnosis without calling the model.
            doc.diagnosis != null -> doc.diagnosis!!.let { diagnosis ->
                // 0 候选也给输入框。
                _state.value = if (diagnosis.options.isEmpty()) State.AwaitingGoal else State.OptionsReady(diagnosis)
            }
            else -> diagnose()   // 先看素材给方向
        }
    }

    /** 重试感知：清掉看空的索引后重新开始。 */
    suspend fun retryPerception() {
        // Picks out only the indexes that have no shots and no speech. For example, an index with
        // shots is kept even without a transcript.
        val cleared = doc.indexes.filterValues { v -> v.shots.isEmpty() && !v.hasSpeech }.keys
        if (cleared.isNotEmpty()) updateDocument { it.copy(indexes = it.indexes - cleared) }
        // Forcing Idle lets start's guard pass from any state, including Failed or Ready.
        _state.value = State.Idle
        start()
    }

    /** 一条素材的感知耗时写进 trace（各阶段秒数按阶段名合计）。 */
    private fun logPerception(source: Source, index: FootageIndex, timer: StageTimer) {
        // With no trace sink, nothing is recorded.
        val trace = onTrace ?: return
        // Stage entries that share a name are summed, so repeated marks of one stage are reported
        // as a single number of seconds.
        TracingTransport.record(trace, mapOf(
            "at" to timer.startedAt,
            "event" to "footage.perception",
            "source" to source.id,
            "videoSeconds" to index.duration,
            "shots" to index.shots.size,
            "words" to (index.transcript?.words?.size ?: 0),
            "seconds" to timer.total,
            "stages" to timer.stages.filterNot { it.first == "done" }
                .groupBy({ it.first }, { it.second }).mapValues { (_, v) -> v.sum() },
        ))
    }

    // MARK: - 定方向

    /** 绑定好的模型 + 它的 API key。 */
    private class BoundModel(val model: CapabilityManifest.TextModel, val apiKey: String)

    // Rebuilt from the account store on every access, so binding or account changes take effect on
    // the next model call.
    private val manifest: CapabilityManifest
        get() = CapabilityManifest(accounts.accounts(), accounts.bindings())

    // Throws RoleUnbound when the role has no model or an empty model name. Throws KeyMissing when
    // the account key is absent or empty.
    private fun textModel(role: Role): BoundModel {
        // Any role other than DIRECTOR resolves to the editor binding.
        val model = (if (role == Role.DIRECTOR) manifest.director else manifest.editor)
            ?.takeIf { it.config.model.isNotEmpty() } ?: throw SessionError.RoleUnbound(role)
        val apiKey = accounts.apiKey(model.accountID) ?: ""
        if (apiKey.isEmpty()) throw SessionError.KeyMissing(role)
        return BoundModel(model, apiKey)
    }

    // Wraps the base transport in layers. Relaxed tool choice sits innermost, then the max-token
    // cap, and the quota guard outermost for trial accounts.
    private fun makeTransport(model: CapabilityManifest.TextModel, apiKey: String): LLMTransport {
        // Streaming deltas go to appendLive and each usage report goes to record, so every model
        // call both streams text and bills tokens.
        var t = transports.make(model.config, apiKey, ::appendLive, ::record)
        if (!model.forcedToolChoice) t = RelaxedToolChoiceTransport(t)
        model.maxTokens?.let { t = MaxTokensTransport(t, it) }
        // 试用账号走额度守卫。
        quota?.takeIf { (accounts.accounts().firstOrNull { a -> a.id == model.accountID })?.isTrial == true }?.let { t = QuotaGuardTransport(t, it) }
        return t
    }

    /** 流式增量进 liveText；超过 2000 字只留最后 1200。 */
    private fun appendLive(delta: String) {
        // Trims only after crossing the limit. For example, 1990 chars plus a 20-char delta gives
        // 2010, which is cut to its last 1200.
        _liveText.update { text -> (text + delta).let { if (it.length > 2000) it.takeLast(1200) else it } }
    }

    // Each usage report becomes its own record tagged "footage" and is saved immediately.
    private fun record(usage: Usage) {
        updateDocument { it.copy(usage = it.usage + UsageRecord(now(), "footage", usage.promptTokens, usage.completionTokens)) }
    }

    // Aliases are built from the project's source order. The catalog, facts, sheets, shot labels
    // and describe all use this same order.
    private fun aliases(): SourceAliases = SourceAliases(project.sources.map { it.id })

    private fun sourceInfos(): List<FootageCatalog.SourceInfo> =
        project.sources.map { FootageCatalog.SourceInfo(it.id, it.displayName) }

    // Prompt text built from the current indexes, so it changes as soon as perception adds or
    // clears an index.
    private fun catalog(): String =
        FootageCatalog.promptText(doc.indexes, sourceInfos(), aliases())

    // Built from the same indexes, source list and aliases as the catalog.
    private fun facts(): List<String> =
        FootageCatalog.facts(doc.indexes, sourceInfos(), aliases())

    /** 会话语言：第一条带听写的素材说了算。 */
    private val sessionLocale: String?
        get() = project.sources.firstNotNullOfOrNull { doc.indexes[it.id]?.transcript?.locale }

    /** 联格图：按素材序 × 镜头序。没有渲染器 → 空集。 */
    private fun sheets(): List<ChatImage> {
        // Without a renderer, even a vision model gets no contact sheets.
        val renderer = sheetRenderer ?: return emptyList()
        val entries = mutableListOf<ContactSheet.Entry>()
        // Sources without an index are skipped, so an unfinished source adds no tiles.
        for (source in project.sources) {
            val index = doc.indexes[source.id] ?: continue
            // Falls back to the real id when the source has no alias.
            val alias = aliases().realToAlias[source.id] ?: source.id
            val dir = sourceWorkDirectory(source.id)
            for (shot in index.shots)
                entries.add(ContactSheet.Entry(alias, shot, "$dir/${shot.imagePath}"))
        }
        // The entry count may differ from the number of returned images; how tiles are grouped is
        // left to ContactSheet.render.
        return ContactSheet.render(entries, renderer)
    }

    /** 模型自主取图：按请求读镜头图片；没有索引、镜头或读不到文件的请求跳过。 */
    private fun shotImages(requests: List<ShotRequest>): List<ChatImage> {
        // The output can be shorter than the requests, because each miss is dropped without
        // telling the model.
        val out = mutableListOf<ChatImage>()
        for (req in requests) {
            val index = doc.indexes[req.sourceID] ?: continue
            // getOrNull turns an out-of-range shot number, negative or too large, into a skip
            // instead of an exception.
            val shot = index.shots.getOrNull(req.shot) ?: continue
            // The read goes through the blob store by full path. A null result means no image for
            // that request.
            val data = blobs.read("${sourceWorkDirectory(req.sourceID)}/${shot.imagePath}") ?: continue
            val alias = aliases().realToAlias[req.sourceID] ?: req.sourceID
            // The image label uses the alias and shot number, so the model can tie each picture
            // back to a catalog entry.
            out.add(ChatImage(data, "[源 $alias ⟦${req.shot}⟧]"))
        }
        return out
    }

    /** 编导先看素材给方向。 */
    private suspend fun diagnose() {
        // Entered only from start, once perception has finished and no version or diagnosis was
        // restored.
        _state.value = State.Diagnosing
        _liveText.value = ""
        try {
            val bound = textModel(Role.DIRECTOR)
            val director = FootageDirector(makeTransport(bound.model, bound.apiKey),
                prompts, bound.model.config.model)
            // Contact sheets are only built and sent when the bound model has vision.
            val diagnosis = director.diagnose(catalog(), facts(),
                if (bound.model.vision) sheets() else emptyList())
            // Saving the diagnosis lets a later start restore the options without asking the model
            // again.
            updateDocument { it.copy(diagnosis = diagnosis) }
            append(ChatRole.DIRECTOR, diagnosis.summary)
            // The summary joins the history, so later director and editor calls see the directions
            // that were offered.
            history.add(ChatMessagePayload.assistant(diagnosis.summary))
            // 0 候选也给输入框。
            _state.value = if (diagnosis.options.isEmpty()) State.AwaitingGoal else State.OptionsReady(diagnosis)
        } catch (e: CancellationException) {
            // Cancelling goes back to Idle, so a later start reruns the diagnosis.
            _state.value = State.Idle; throw e
        } catch (e: Exception) {
            // A failed diagnosis does not block the session. The user gets an error notice and can
            // type a goal directly.
            setNotice(localized("编导没看成素材（%s），你直接说想怎么剪也行。", e.describe()), true)
            _state.value = State.AwaitingGoal
        }
        // Reached after a success or a handled failure, but not after cancellation, which rethrows
        // first.
        _liveText.value = ""
    }

    /** 选一个方向 → 按它出方案。 */
    suspend fun chooseOption(option: CutOption) {
        // chosenOption and goal are kept mutually exclusive; picking an option clears any typed
        // goal.
        updateDocument { it.copy(chosenOption = option, goal = null) }
        // The stored message shows a short phrase built from the title, while history and the
        // director get the option's full goalText.
        append(ChatRole.USER, localized("就按「%s」剪", option.title))
        history.add(ChatMessagePayload.user(option.goalText))
        askDirector(option.goalText)
    }

    /** 用户自己说目标 → 再问编导。 */
    suspend fun submitGoal(goal: String) {
        // Clears chosenOption, the mirror of chooseOption.
        updateDocument { it.copy(chosenOption = null, goal = goal) }
        append(ChatRole.USER, goal)
        history.add(ChatMessagePayload.user(goal))
        askDirector(goal)
    }

    /** 回答编导的反问。 */
    suspend fun answerQuestion(answer: String) {
        // There is no state check, so this sends an answer to the director from whatever state the
        // session is in.
        append(ChatRole.USER, answer)
        history.add(ChatMessagePayload.user(answer))
        askDirector(answer)
    }

    private suspend fun askDirector(goal: String) {
        // Remembered so that a cancelled call restores the screen the user came from instead of
        // leaving Thinking.
        val back = _state.value
        _state.value = State.Thinking
        _liveText.value = ""
        try {
            val bound = textModel(Role.DIRECTOR)
            val director = FootageDirector(makeTransport(bound.model, bound.apiKey),
                prompts, bound.model.config.model)
            // 自主取图只给能看图的模型。
            val provider: (suspend (List<ShotRequest>) -> List<ChatImage>)? =
                if (bound.model.vision) { requests -> shotImages(requests) } else null
            // 本轮的话作为 goal 单独传，历史里去掉最后一条。
            val outcome = director.proposeBrief(goal, catalog(), facts(),
                if (bound.model.vision) sheets() else emptyList(), history.dropLast(1),
                aliases(), ReplyLanguage.hint(sessionLocale), provider)
            // Both outcomes are stored as director messages and history turns, so a question and
            // its answer stay in the conversation.
            when (outcome) {
                is FootageDirectorOutcome.Brief -> {
                    // Replaces any earlier brief; approveBrief produces from whichever brief was
                    // set last.
                    pendingBrief = outcome.brief
                    append(ChatRole.DIRECTOR, outcome.note)
                    history.add(ChatMessagePayload.assistant(outcome.note))
                    _state.value = State.BriefReady(outcome.brief, outcome.note)
                }
                is FootageDirectorOutcome.Question -> {
                    append(ChatRole.DIRECTOR, outcome.text)
                    history.add(ChatMessagePayload.assistant(outcome.text))
                    _state.value = State.Question(outcome.text)
                }
            }
        } catch (e: CancellationException) {
            // On cancel, the pre-call state is restored.
            _state.value = back; throw e
        } catch (e: SerializationException) {
            // A malformed brief gets its own user-facing message; the raw output is only in the
            // model log.
            _state.value = State.Failed(localized("编导给的方案格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）"))
        } catch (e: Exception) {
            // Failed keeps the chat input usable, so the user can simply send again.
            _state.value = State.Failed(e.describe())
        }
        _liveText.value = ""
    }

    // MARK: - 批准 / 修改 / 出片

    /** 用户点了「就这么剪」。*/
    suspend fun approveBrief() {
        // Returns without doing anything when no brief is pending. On a fresh session,
        // pendingBrief starts from the current version's brief, if one exists.
        val brief = pendingBrief ?: return
        // Both instruction and previous are null, so produce takes the first-cut path and picks
        // music from the plan's mood.
        produce(brief, instruction = null, previous = null, userText = localized("就这么剪"), intent = null)
    }

    /** 修改：只改设置的直接落到计划上，其余交给剪辑师改计划。 */
    suspend fun revise(instruction: String) {
        // Only allowed while a plan is shown. In any other state the instruction is dropped
        // without being recorded.
        val ready = _state.value as? State.Ready ?: return
        val currentVersion = doc.currentVersion ?: return
        append(ChatRole.USER, instruction)
        history.add(ChatMessagePayload.user(instruction))
        // Splits the sentence into app-side settings and remaining content text.
        val intent = RevisionIntent.parse(instruction)
        // 目标时长直接落到 brief。
        val updatedBrief = intent.targetSeconds?.let { currentVersion.brief.copy(targetDurationSeconds = it) } ?: currentVersion.brief

        // 只改设置（字幕样式 / 标题 / 时长 / 配乐）→ 不重跑剪辑师。
        if (intent.isSettingsOnly) {
            // Settings-only changes are applied locally, so the segments of the current plan stay
            // exactly as they were.
            val newPlan = apply(intent, ready.plan)
            // An unknown caption style is ignored by apply, so the plan can come back unchanged.
            // The user message is already stored, but no version is made.
            if (newPlan == ready.plan) {
                setNotice(localized("这条要求剪辑层做不到，计划没变。"), false)
                return
            }
            val note = localized("已按你的要求改了设置，画面没有重剪。")
            // A settings-only version has no warnings, because the editor never ran.
            commit(FootageVersion(newID(), now(), instruction, note,
                updatedBrief, newPlan, emptyList()), note)
            return
        }

        // Sends the editor only the content part of the request; when that part is empty, it sends
        // the whole instruction.
        val focus = intent.contentText.ifEmpty { instruction }
        // The full instruction is passed as userText, so the new version records exactly what the
        // user typed.
        produce(updatedBrief, focus, ready.plan, instruction, intent)
    }

    /** 纯 App 侧设置落到现有计划上（不碰 segments）。 */
    private fun apply(intent: RevisionIntent, plan: FootagePlan): FootagePlan {
        // Each setting is applied on top of the previous one. A field is only overwritten when the
        // intent carries it.
        var p = plan
        // Styles outside captionStyles are dropped. For example, "fancy" leaves captionStyleID as
        // it was.
        intent.captionStyle?.takeIf { it in captionStyles }?.let { p = p.copy(captionStyleID = it) }
        intent.title?.let { t ->
            p = when (t) {
                is RevisionIntent.TitleChange.Remove -> p.copy(title = "")
                is RevisionIntent.TitleChange.Set -> p.copy(title = t.text)
            }
        }
        // Removing music sets a fixed no-music mood and clears the spec. A new mood resolves a
        // fresh MusicSpec through resolveMusic.
        intent.music?.let { m ->
            p = when (m) {
                is RevisionIntent.MusicChange.Remove ->
                    p.copy(musicMood = "不配乐", music = null)
                is RevisionIntent.MusicChange.Mood ->
                    p.copy(musicMood = m.mood, music = resolveMusic(m.mood))
            }
        }
        // Changes only the stored target; the segment lengths stay the same.
        intent.targetSeconds?.let { p = p.copy(targetDurationSeconds = it) }
        return p
    }

    /** 页面离开时断开：会话接着在后台跑，只收掉留给页面的一次性告知。 */
    fun disconnect() {
        // Other flows such as state, steps and liveText keep their values, so a page that
        // reconnects sees where the session stands.
        setNotice(null)
    }

    /** 回到上一版。 */
    fun revert() {
        // Moves only the current pointer. Later versions stay in the list and remain after a
        // revert.
        val currentID = doc.currentVersionID ?: return
        val i = doc.versions.indexOfFirst { it.id == currentID }
        // Nothing happens when the current version is first or not found.
        if (i <= 0) return
        val prev = doc.versions[i - 1]
        updateDocument { it.copy(currentVersionID = prev.id) }
        setNotice(localized("已回到上一版"))
        // When the earlier version has no plan, the pointer moves but the state stays as it was.
        prev.plan?.let { _state.value = State.Ready(it, prev.aiNote) }
    }

    // Shared by approveBrief and revise. It plans, fixes up the settings, reviews, then either
    // commits a new version or reports that nothing changed.
    private suspend fun produce(
        brief: FootageBrief, instruction: String?, previous: FootagePlan?, userText: String, intent: RevisionIntent? = null,
    ) {
        // Kept for two cases: a cancel restores it, and a failed revision checks whether it was
        // Ready.
        val back = _state.value
        setNotice(null)
        _steps.value = emptyList()
        _liveText.value = ""
        _state.value = State.Planning
        try {
        val bound = textModel(Role.EDITOR)
        val editor = FootageEditor(makeTransport(bound.model, bound.apiKey),
            prompts, bound.model.config.model)
        // Every run logs one plan_cut step whose wording depends on whether this is a revision.
        _steps.update { it + DirectorStep("plan_cut", if (instruction != null) localized("剪辑师按你的要求修改") else localized("剪辑师照方案剪片")) }
        // 剪辑师返工时：清掉流式输出，记一步。
        val onRetry: (() -> Unit) = { _liveText.value = ""; _steps.update { it + DirectorStep("plan_cut", localized("时长离目标太远，剪辑师返工一次")) } }
        val indexes = doc.indexes
        // Revision needs both the instruction and the previous plan; otherwise a fresh plan is
        // proposed from the brief alone.
        val result = if (instruction != null && previous != null) {
            // history.dropLast(1) removes the instruction revise just added, since it is passed
            // separately.
            editor.revisePlan(instruction, previous, brief, catalog(), indexes, aliases(),
                captionStyles, history.dropLast(1), onRetry, sessionLocale)
        } else {
            editor.proposePlan(brief, catalog(), indexes, aliases(), captionStyles, onRetry, sessionLocale)
        }
        val raw = result.plan
        _liveText.value = ""
        // 首剪按情绪配乐；修改时字幕样式 / 配乐 / 标题沿用上一版，再落本句解析出的设置。
        val plan = if (previous == null) {
            // Only a first cut picks music from the mood the editor chose.
            raw.copy(music = resolveMusic(raw.musicMood))
        } else {
            // A revision always keeps the previous caption style, mood, title and music, even if
            // the editor changed them, before the parsed settings are applied.
            val kept = raw.copy(
                captionStyleID = previous.captionStyleID,
                musicMood = previous.musicMood,
                title = previous.title,
                music = previous.music,
            )
            // Without an intent, the kept plan is used as it is.
            intent?.let { apply(it, kept) } ?: kept
        }
        _steps.update { it + DirectorStep("review", localized("剪辑师复验成片")) }
        // Builds the factual line-by-line summary that the reviewer judges, from the final plan
        // rather than the editor's raw one.
        val factual = describe(plan, indexes, aliases())
        // Empty when there are no warnings; otherwise each warning becomes a "- " line under a
        // heading.
        val corrections = if (result.warnings.isEmpty()) "" else
            "\nApp 修正记录：\n" + result.warnings.joinToString("\n") { "- $it" }
        val usage = usageContext(plan)
        // The reviewer sees the brief with the plan's actual caption style, title and mood, not
        // the values the user first asked for.
        val reviewBrief = brief.copy(captionStyle = plan.captionStyleID, title = plan.title,
            musicMood = plan.musicMood)
        // The note is added only when the sentence carried a caption, title or music change, since
        // those were applied outside the editor.
        val reviewInstruction = if (intent != null && instruction != null &&
            (intent.captionStyle != null || intent.title != null || intent.music != null)) {
            instruction + "\n（其中字幕样式 / 标题 / 配乐这类设置 App 已直接落实，判断 instructionHandled 时按成片实际状态算。）"
        } else instruction
        // 复验失败时退回剪辑师自己的说明。
        var note = try {
            // Review is best effort: any failure except cancellation falls back to the note from
            // the planning step.
            editor.review(factual + corrections + usage, reviewBrief, aliases(), facts(),
                reviewInstruction, sessionLocale).userText
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Used when the review call fails.
            result.note
        }
        if (result.warnings.isNotEmpty()) {
            // Warnings are always added to the note that the user reads, whichever note was
            // chosen.
            note = note + "\n" + localized("修正记录：%s", result.warnings.joinToString(localized("；")))
        }
        _liveText.value = ""
        // 修改没真改动计划：不新建版本，只回话。
        val current = doc.currentVersion
        // Compared with ==. Only a revision whose final plan equals the previous one skips
        // creating a version.
        if (previous != null && plan == previous && current != null) {
            setNotice(localized("这条要求剪辑层做不到，计划没变。"), false)
            append(ChatRole.EDITOR, note)
            history.add(ChatMessagePayload.assistant(note))
            // Keeps the current version's note on screen, while the editor's reply goes only to
            // the chat.
            _state.value = State.Ready(plan, current.aiNote)
            return
        }
        // userText is "就这么剪" for an approval, or the user's instruction for a revision.
        commit(FootageVersion(newID(), now(), userText, note, brief, plan,
            result.warnings), note)
        } catch (e: CancellationException) {
            // Cancelling restores the state from before produce.
            _state.value = back; throw e
        } catch (e: Exception) {
            val current = doc.currentVersion
            // A failed revision returns to the previous plan with an error notice, so the user's
            // cut is not lost; a failed first cut shows Failed.
            if (back is State.Ready && previous != null && current != null) {
                setNotice(localized("这次没改成：%s", e.describe()), true)
                _state.value = State.Ready(previous, current.aiNote)
            } else if (e is SerializationException) {
                _state.value = State.Failed(localized("剪辑师给的计划格式不对，重试了一次还是不对，再发一次试试。（原文在模型日志里）"))
            } else {
                _state.value = State.Failed(e.describe())
            }
        }
        // Also runs after the early no-change return? No: that return leaves the method, so this
        // only runs after commit or a handled error.
        _liveText.value = ""
    }

    // Appends the version and makes it current, even after a revert, so the new version is placed
    // after the newer ones already in the list.
    private fun commit(version: FootageVersion, note: String) {
        updateDocument { it.copy(versions = it.versions + version, currentVersionID = version.id) }
        append(ChatRole.EDITOR, note, version.id)
        history.add(ChatMessagePayload.assistant(note))
        // The editor's note becomes the Ready note. A version without a plan leaves the state
        // untouched.
        version.plan?.let { _state.value = State.Ready(it, note) }
    }

    // Returns null for a mood the library treats as none. Otherwise the spec carries the mood, the
    // default shot volume, the fade length and the mapped file name.
    private fun resolveMusic(mood: String): MusicSpec? {
        if (MusicLibrary.isNone(mood)) return null
        // Volume and fade come from MusicAutomation constants, so every resolved spec uses the
        // same levels.
        return MusicSpec(mood, MusicAutomation.shotVolume.toDouble(), MusicAutomation.edgeFadeSeconds,
            MusicLibrary.fileName(MusicLibrary.mood(mood)))
    }

    /** 复验用的上下文：多素材时各素材用了几段，以及用户最近 3 句话。 */
    private fun usageContext(plan: FootagePlan): String {
        // Only multi-source projects list per-source counts. A source the plan never uses shows "0
        // 段".
        val sources = if (project.sources.size > 1) {
            "\n素材使用：\n" + project.sources.joinToString("\n") { source ->
                val alias = aliases().realToAlias[source.id] ?: source.id
                val segs = plan.segments.count { it.sourceID == source.id }
                "- 源 $alias「${source.displayName}」：$segs 段"
            }
        } else ""
        // Reads the stored messages, so the instruction revise just appended is among the three.
        val recent = doc.messages.filter { it.role == ChatRole.USER }.takeLast(3)
        val chat = if (recent.isEmpty()) "" else
            "\n用户说过的话（最近 3 句）：\n" + recent.joinToString("\n") { "- ${it.text}" }
        return sources + chat
    }

    // Each message is saved as soon as it is added, with a new id and timestamp. versionID links
    // an editor note to its version.
    private fun append(role: ChatRole, text: String, versionID: String? = null) {
        updateDocument {
            it.copy(messages = it.messages + ChatMessage(newID(), role, text, versionID, now()))
        }
    }

    // Helpers here read no session state, so the UI can call them directly.
    companion object {
        /** 可用的字幕样式。 */
        val captionStyles: Set<String> = setOf("clean", "bar", "bold", "none")

        // MARK: - UX 文案

        /** 感知阶段标题。 */
        fun stageTitle(progress: FootageProgress): String = when (progress) {
            is FootageProgress.PreparingModel -> localized("准备听旁白")
            is FootageProgress.Listening -> localized("正在听旁白")
            // CuttingShots and Done are singletons, so they are matched without "is".
            FootageProgress.CuttingShots -> localized("正在切镜头")
            is FootageProgress.Labeling -> localized("正在看画面")
            FootageProgress.Done -> localized("看完了")
        }

        /**
         * Detail lines are kept short: at most 40 chars of partial transcript, or a done/total
         * count such as "3/12".
         */
        fun stageDetail(progress: FootageProgress): String? = when (progress) {
            // 有下载比例才报百分比，否则不给细节。
            is FootageProgress.PreparingModel ->
                if (progress.fraction > 0) localized("下载识别模型 %d%%", (progress.fraction * 100).toInt()) else null
            is FootageProgress.Listening -> progress.partial.takeIf { it.isNotEmpty() }?.takeLast(40)
            is FootageProgress.Labeling -> "${progress.done}/${progress.total}"
            FootageProgress.CuttingShots, FootageProgress.Done -> null
        }

        /** 感知阶段标题（带第几段前缀）。 */
        fun perceivingTitle(index: Int, count: Int, progress: FootageProgress) =
            localized("第 %d / %d 段", index + 1, count) + " · " + stageTitle(progress)

        /** 感知阶段名（耗时日志键）。 */
        private fun stageName(progress: FootageProgress): String = when (progress) {
            is FootageProgress.PreparingModel -> "准备模型"
            is FootageProgress.Listening -> "听"
            // Used as a log key, not shown in the UI.
            FootageProgress.CuttingShots -> "切镜头"
            is FootageProgress.Labeling -> "看画面"
            // Matches the name start marks at the end of a source, so logPerception can drop it
            // from the totals.
            FootageProgress.Done -> "done"
        }

        /** 计划的逐段事实单，加设置和总时长两行。 */
        fun describe(plan: FootagePlan, indexes: Map<String, FootageIndex>, aliases: SourceAliases): String {
            // Takes only the first component of the resolver's result: the placed ranges, each
            // pointing back to its segment.
            val (ranges) = FootageResolver.resolve(plan, indexes)
            val lines = mutableListOf<String>()
            for (r in ranges) {
                val seg = plan.segments[r.segmentIndex]
                val label = aliases.realToAlias[r.sourceID] ?: r.sourceID
                // Each line rounds on its own, halves away from zero. For example, 2.5 s shows as
                // 3.
                val seconds = roundHalfAwayFromZero(r.duration).toInt()
                when (r.kind) {
                    PlacedRange.Kind.SHOT -> {
                        // Skipped when the segment is not of the Shots kind.
                        val s = seg.kind as? SegmentKind.Shots ?: continue
                        val tag = r.overlayText?.let { " 画面字「$it」" } ?: ""
                        // min/max prints the range in ascending order: start 7 and end 4 show as
                        // ⟦4–7⟧.
                        lines.add("[${seg.purpose}] 源 $label ⟦${minOf(s.start, s.end)}–${maxOf(s.start, s.end)}⟧（$seconds 秒）" + tag)
                    }
                    PlacedRange.Kind.SPEECH -> {
                        // Ranges without a clip, or sources without a transcript, are left out of
                        // the summary.
                        val clip = r.clip ?: continue
                        val transcript = indexes[r.sourceID]?.transcript ?: continue
                        val text = TranscriptFormatter.sentenceText(
                            transcript.words.subList(clip.startWordIndex, clip.endWordIndex + 1), transcript.locale)
                        // Only the first 40 chars of the narration are quoted.
                        lines.add("[${seg.purpose}] 源 $label 旁白「${text.take(40)}」（$seconds 秒）")
                    }
                }
            }
            // An empty mood or title is shown as "无"; the caption style id is printed as stored.
            lines.add("字幕：${plan.captionStyleID}；配乐：${plan.musicMood.ifEmpty { "无" }}；标题卡：${plan.title.ifEmpty { "无" }}")
            // 总时长按合计后再取整，不逐段累加。
            lines.add("总时长：约 ${roundHalfAwayFromZero(FootageResolver.total(ranges)).toInt()} 秒（目标 ${plan.targetDurationSeconds} 秒）")
            // One line per placed range, then the settings line and the total line.
            return lines.joinToString("\n")
        }
    }
}
