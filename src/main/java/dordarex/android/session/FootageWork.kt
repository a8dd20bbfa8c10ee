/*
 * Runs a footage vlog project's session and video export on one coroutine scope. Building the
 * object starts the session; export() moves the export state from Idle through Running progress to
 * Done or Failed, encoding the plan to a cache MP4, copying it to the gallery and tracing metrics.
 * status merges session state and export state into a card label, starting at null. cancel() stops
 * that scope, ending the session job, any export and the status collection.
 */
package dordarex.android.session

import dordarex.android.render.ExportCopy
import dordarex.android.render.FootageComposition
import dordarex.android.render.FootageRenderPlan
import dordarex.android.render.GallerySaver
import dordarex.android.render.VideoExporter
import dordarex.android.work.Work
import dordarex.android.work.WorkLabel
import dordarex.android.work.WorkStatus
import dordarex.footage.session.FootageSession

import android.content.Context
import android.util.Log

import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException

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
 * 素材 vlog 项目的工作对象。在 [FootageSession] 之外叠加导出状态机；
 * [status] 把会话阶段与导出状态合成卡片文案。
 */
class FootageWork(
    val session: FootageSession,
    private val app: Context,
    private val trace: (Map<String, Any?>) -> Unit
) : Work {

    /**
     * SupervisorJob keeps one failed child, such as an export, from cancelling the session or
     * status jobs; uncaught errors are only logged.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineExceptionHandler { _, t ->
        Log.e("DordaRex", "vlog 项目协程漏出异常", t)
    })

    /**
     * Written only inside export(); readers get the read-only view below.
     */
    private val _export = MutableStateFlow<ExportState>(ExportState.Idle)
    val export: StateFlow<ExportState> = _export.asStateFlow()

    /** 会话阶段 + 导出状态 合成卡片文案。 */
    override val status: StateFlow<WorkStatus?> =
        combine(session.state, export) { s, e -> WorkLabel.ofFootage(session.project.name, s, e) }
            .stateIn(scope, SharingStarted.Eagerly, null)

    override val projectID: String get() = session.project.id

    /**
     * Starting in init means the session runs as soon as the work object exists, with no separate
     * start call.
     */
    init {
        // 启动会话。
        scope.launch { session.start() }
    }

    /** 在本项目的协程作用域里运行 [block]。 */
    fun launch(block: suspend () -> Unit): Job = scope.launch { block() }

    /** 导出：合成 MP4 并存进相册。 */
    fun export(plan: FootageRenderPlan) {
        // A second call while the current state reports isRunning is ignored, so exports do not
        // overlap; Done and Failed allow a new run.
        if (_export.value.isRunning) return
        // Set before launching so the guard above sees Running at once.
        _export.value = ExportState.Running(progress = 0)
        scope.launch {
            val startedAt = Instant.now()
            val t0 = System.currentTimeMillis()
            // Name uses whole seconds, e.g. project "p1" with t0 = 12345678 gives "p1-12345.mp4"
            // under the cache subfolder.
            val tmp = File(File(app.cacheDir, "DordaRex-export"), "${projectID}-${t0 / 1000}.mp4")
            try {
                val exporter = VideoExporter(app)
                val composition = FootageComposition.build(plan)
                // Each progress callback replaces the state with a fresh Running value.
                val result = exporter.export(composition, tmp) { p -> _export.value = ExportState.Running(progress = p) }
                val size = tmp.length()
                // Saving to the gallery is file IO, so it moves off the Default dispatcher.
                withContext(Dispatchers.IO) { GallerySaver.save(app, tmp) }
                // Wall time covers encoding plus the gallery save, e.g. 4500 ms gives 4.5.
                val seconds = (System.currentTimeMillis() - t0) / 1000.0
                // Media3 给出时长就优先用真实导出时长，否则回落计划口径。
                val outSeconds = if (result.approximateDurationMs > 0) result.approximateDurationMs / 1000.0 else plan.total
                val summary = ExportCopy.done(outputSeconds = outSeconds, bytes = size, seconds = seconds)
                _export.value = ExportState.Done(summary)
                trace(
                    mapOf(
                        "at" to startedAt.toString(), "event" to "export", "kind" to "footage",
                        "seconds" to seconds, "bytes" to size, "outputSeconds" to outSeconds,
                        "renderWidth" to plan.info.width, "renderHeight" to plan.info.height,
                        "music" to (plan.music != null),
                        "segments" to plan.segments.size
                    )
                )
            } catch (ce: CancellationException) {
                throw ce // 协程取消必须抛出，不能吞成 Failed。
            } catch (t: Exception) {
                // Falls back to toString when the exception has no message, so the summary is
                // never empty.
                _export.value = ExportState.Failed(ExportCopy.failed(t.message ?: t.toString()))
            } finally {
                tmp.delete() // 自清理临时文件：成功已存入相册、失败亦丢半成品。
            }
        }
    }

    /** 停掉本项目的所有协程。 */
    override fun cancel() {
        // Cancels every coroutine here, including the session started in init.
        scope.cancel()
    }
}
