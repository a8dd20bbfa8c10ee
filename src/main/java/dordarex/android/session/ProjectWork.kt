/*
 * Wraps an editing session as a Work: it starts the session in its own coroutine scope, keeps a
 * status label built from the session's state, its project and the export state, and runs video
 * exports. An export renders the plan to a cache file while writing progress into the export flow,
 * copies the file to the gallery, then records Done or Failed and sends a trace map of timings and
 * sizes. cancel() tears down the scope, stopping the session, the status collection and any export
 * in flight.
 */
package dordarex.android.session

import dordarex.android.render.ExportCopy
import dordarex.android.render.GallerySaver
import dordarex.android.render.RenderComposition
import dordarex.android.render.RenderPlan
import dordarex.android.render.VideoExporter
import dordarex.android.work.Work
import dordarex.android.work.WorkLabel
import dordarex.android.work.WorkStatus
import dordarex.session.EditingSession

import android.content.Context
import android.util.Log

import java.io.File
import java.time.Instant

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * 一个项目的 Work。
 *
 * 相对于 [EditingSession] 它多管两件事：
 * 1. 把项目状态映射成一个 [WorkStatus]；
 * 2. 持有上下文，导出成片并存入图库。
 */
class ProjectWork(val session: EditingSession, internal val app: Context, private val trace: (Map<String, Any>) -> Unit) : Work {
    /**
     * The SupervisorJob keeps one failing child from cancelling its siblings, such as the session;
     * the handler logs exceptions no child catches.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, e -> Log.e("DordaRex", "项目协程漏出异常", e) }
    )

    /** 导出状态；一次只跑一个导出。 */
    private val _export = MutableStateFlow<ExportState>(ExportState.Idle)
    val export: StateFlow<ExportState> = _export.asStateFlow()

    /**
     * Read on each access, so it follows renames or swaps of the session's project.
     */
    override val projectID: String get() = session.project.value.id

    /**
     * Eagerly starts collecting at construction, so the value is null only until all three flows
     * have emitted, then updates when any of them changes.
     */
    override val status: StateFlow<WorkStatus?> =
        combine(session.state, session.project, export) { state, project, exp ->
            WorkLabel.of(project.name, state, exp)
        }
            .stateIn(scope, SharingStarted.Eagerly, null)

    init {
        // 会话协程归属本 Work 的作用域，随 cancel 一并撤销。
        launch { session.start() }
    }

    /** 在本 Work 的作用域里启动协程；随 cancel 一并撤销。 */
    fun launch(block: suspend () -> Unit): Job = scope.launch { block() }

    fun export(plan: RenderPlan) {
        // Returns at once while the current state reports running; Running is set before launch so
        // a call right after this one sees it.
        if (_export.value.isRunning) return
        _export.value = ExportState.Running(0)
        scope.launch {
            val at = Instant.now()
            val t0 = System.currentTimeMillis()
            // For example, projectID "p1" with t0 of 1700000000123 ms gives "p1-1700000000.mp4".
            val out = File(File(app.cacheDir, "DordaRex-export"), "$projectID-${t0 / 1000}.mp4")
            try {
                val result = VideoExporter(app).export(
                    composition = RenderComposition.build(plan),
                    output = out,
                    onProgress = { p -> _export.value = ExportState.Running(p) },
                )
                // The size is read here because the finally block deletes the file.
                val bytes = out.length()
                withContext(Dispatchers.IO) { GallerySaver.save(app, out) }
                val seconds = (System.currentTimeMillis() - t0).toDouble() / 1000
                // An approximate duration of 12500 ms gives 12.5 s; zero or less falls back to the
                // plan's layout total.
                val effectiveDuration = if (result.approximateDurationMs > 0) {
                    result.approximateDurationMs.toDouble() / 1000
                } else {
                    plan.layout.totalDuration
                }
                _export.value = ExportState.Done(ExportCopy.done(effectiveDuration, bytes, seconds))
                trace(mapOf(
                    "at" to at.toString(),
                    "event" to "export",
                    "seconds" to seconds,
                    "bytes" to bytes,
                    "outputSeconds" to effectiveDuration,
                    "renderWidth" to plan.info.width,
                    "renderHeight" to plan.info.height,
                    "music" to (plan.music != null),
                ))
            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of showing as Failed; the
                // file is still deleted.
                throw e
            } catch (e: Exception) {
                _export.value = ExportState.Failed(ExportCopy.failed(e.message ?: e.toString()))
            } finally {
                // 缓存里的临时成片无论成败都删掉。
                out.delete()
            }
        }
    }

    /** 撤销本 Work 作用域内一切在飞的协程。 */
    override fun cancel() {
        // The scope cannot be restarted; later launch or export calls start jobs that are
        // cancelled at once.
        scope.cancel()
    }
}
