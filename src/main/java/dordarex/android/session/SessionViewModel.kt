package dordarex.android.session

import dordarex.android.DordarexApp
import dordarex.android.player.PreviewPlayer
import dordarex.android.render.MusicTrack
import dordarex.android.render.RenderPlan
import dordarex.android.render.TitleFrame
import dordarex.android.storage.MediaFiles
import dordarex.brain.Topic
import dordarex.protocol.CaptionPlanner
import dordarex.protocol.CaptionStyle
import dordarex.protocol.CompositionLayout
import dordarex.protocol.EditPlan
import dordarex.protocol.Layout
import dordarex.protocol.Transcript
import dordarex.session.EditingSession

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

/**
 * Talk-to-it screen host. Owns the rendered preview; every verb is a call on
 * the project's `EditingSession`.
 */
class SessionViewModel(app: Application, private val projectID: String) : AndroidViewModel(app) {

    private val graph = DordarexApp.graph(app)
    private val work = graph.talkWork(projectID)
    /** Player for the rendered preview. */
    val preview = PreviewPlayer(app)

    /** The per-project editing session. */
    val session: EditingSession get() = work.session

    /** The project's export state. */
    val export: StateFlow<ExportState> get() = work.export

    /** The live composition placed from the ready plan. */
    val layout: StateFlow<Layout?> = combine(session.state, session.project) { state, project ->
        val plan = (state as? EditingSession.State.Ready)?.plan ?: return@combine null
        // A plan that cannot be placed yields no layout instead of failing the flow; only
        // cancellation is rethrown, so a cancelled collector still stops.
        try {
            CompositionLayout.place(plan, project.transcripts)
        } catch (c: CancellationException) {
            throw c
        } catch (_: Exception) {
            null
        }
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private val _renderError = MutableStateFlow<String?>(null)
    /** Message of the last failed render; cleared when a render succeeds. */
    val renderError: StateFlow<String?> = _renderError.asStateFlow()

    /**
     * The full preview render, rebuilt whenever the layout or the plan
     * changes. Building does disk I/O, hence the IO hop; coroutine
     * cancellation still propagates (it is not treated as a render error).
     */
    val render: StateFlow<RenderPlan?> = combine(layout, session.state, session.project) { l, s, p ->
        val plan = (s as? EditingSession.State.Ready)?.plan
        // Bundling the inputs into a `Triple` lets `distinctUntilChanged` skip a rebuild when an
        // emission repeats equal layout, plan and transcripts.
        if (l != null && plan != null) Triple(l, plan, p.transcripts) else null
    }.distinctUntilChanged().mapLatest { inputs ->
        val (layout, plan, transcripts) = inputs ?: return@mapLatest null
        try {
            // `mapLatest` cancels a build still running when new inputs arrive, so only the latest
            // render can reach the preview.
            withContext(Dispatchers.IO) { buildRender(layout, plan, transcripts) }
                .also { _renderError.value = null }
        } catch (c: CancellationException) {
            throw c
        } catch (e: Exception) {
            // A null `inputs` returns earlier and leaves this message in place; only a successful
            // build clears it.
            _renderError.value = e.message ?: e.toString()
            null
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Must stay below the declaration of `render`: initializers run in order, so an earlier block
     * would collect a not-yet-set property.
     */
    init {
        // Load every render into the preview as it arrives.
        viewModelScope.launch {
            render.collect { plan ->
                if (plan != null) preview.load(plan.layout, plan.titleImage, plan.mediaFile, plan.music)
            }
        }
    }

    /** Busy while the project's active batch is running; derived live from
     *  the graph's active batch. */
    val batchBusy: StateFlow<Boolean> = graph.activeBatch.transformLatest { batch ->
        if (batch == null) emit(false) else emitAll(batch.isRunning)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private fun buildRender(
        layout: Layout,
        plan: EditPlan,
        transcripts: Map<String, Transcript>,
    ): RenderPlan? {
        // An empty layout gives no render and no error.
        val seg = layout.segments.firstOrNull() ?: return null
        // Passed on as `mediaFile`, so any source ID in the layout resolves to its file, not just
        // the first segment's.
        val media = { sourceID: String -> MediaFiles.path(session.workDirectory, sourceID) }
        val file = media(seg.clip.sourceID)
        val info = TitleFrame.info(file.absolutePath)
        // A title card only when the layout reserves time for it.
        val card = plan.titleCard?.takeIf { layout.titleCardDuration > 0 }
        val frame = card?.let {
            TitleFrame.extract(
                file.absolutePath,
                seg.clip.sourceID,
                layout.sourceRanges[0].start,
                File(session.workDirectory, "render"),
            )
        }
        // The music clip is read from its declared file name in the
        // work directory.
        val music = plan.music?.let { spec ->
            spec.fileName?.let { MusicTrack.read(File(session.workDirectory, it), spec) }
        }
        return RenderPlan(
            layout = layout,
            cues = CaptionPlanner.cues(layout.segments, transcripts),
            style = CaptionStyle.named(plan.captionStyleID),
            titleCard = card?.text,
            titleImage = frame,
            info = info,
            mediaFile = media,
            music = music,
        )
    }

    /** Typed text: an answer, a revision or a new goal, by session state. */
    fun send(text: String) {
        if (text.isBlank()) return
        work.launch {
            // The state is read when the launched work runs, not when `send` is called.
            when (session.state.value) {
                is EditingSession.State.Question -> session.answerQuestion(text)
                is EditingSession.State.Ready -> session.revise(text)
                else -> session.submitGoal(text)
            }
        }
    }

    fun approve() { work.launch { session.approveBrief() } }

    fun retry() { work.launch { session.retryPerception() } }

    fun revert() { work.launch { session.revert() } }

    /** Export the current render, if there is one. */
    fun export() {
        // Does nothing while no render is available.
        render.value?.let { work.export(it) }
    }

    /**
     * Approve topics → the created projects fan into the graph's batch, then
     * `onStarted` runs on the main thread.
     */
    fun approveTopics(selected: List<Topic>, onStarted: () -> Unit) {
        work.launch {
            val projects = session.approveTopics(selected)
            // No created projects means no batch is started and `onStarted` is never called.
            if (projects.isEmpty()) return@launch
            graph.startBatch(session.project.value, projects)
            // `onStarted` is a UI callback, so it is posted to the main thread.
            withContext(Dispatchers.Main) { onStarted() }
        }
    }

    override fun onCleared() {
        // The player is freed with the ViewModel.
        preview.release()
    }

    companion object {
        fun factory(projectID: String): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Throws if the creation extras carry no Application.
                SessionViewModel(checkNotNull(this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]), projectID)
            }
        }
    }
}
