/*
 * Cuts a list of child projects one after another, each through its own editing session from the
 * factory, and publishes per-child progress as StateFlows. The item list starts with one Queued
 * entry per child in the given order. run walks that same order, moving each entry to Cutting and
 * then to Done or Failed, and isRunning brackets the whole loop. begin only raises isRunning, so a
 * caller can show the batch as running before it launches run on a background coroutine. A failed
 * child does not halt the loop, but cancellation does.
 */
package dordarex.session

import dordarex.protocol.Project
import dordarex.protocol.localized
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlin.coroutines.cancellation.CancellationException

/**
 * 切片批次：approveTopics 建好的子工程（简报已钉成当前版本）逐条交给各自的
 * [EditingSession] 剪，一次一条；UI 只观察 [items] 与 [isRunning]。
 */
class SliceBatch(
    val parentName: String,
    private val children: List<Project>,
    private val sessionFactory: (Project) -> EditingSession,
) {
    /**
     * One row of progress per child, keyed by project id; its status is replaced through set,
     * never mutated.
     */
    data class Item(val projectID: String, val title: String, val status: Status) {
        /** Done and Failed both count as processed. */
        val isFinished: Boolean get() = status == Status.Done || status is Status.Failed
    }

    sealed class Status {
        data object Queued : Status()
        data object Cutting : Status()
        data object Done : Status()
        data class Failed(val message: String) : Status()
    }

    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()
    /**
     * The title comes from the pinned current version's brief via Project::sliceTitle, and falls
     * back to the project name when there is no current version or no brief.
     */
    private val _items = MutableStateFlow(children.map { child ->
        Item(child.id, child.currentVersion?.brief?.let(Project::sliceTitle) ?: child.name, Status.Queued)
    })
    val items: StateFlow<List<Item>> = _items.asStateFlow()

    /** 同步标记开始，好让调用方在后台真正开跑前就看到批次在跑 */
    fun begin() {
        _isRunning.value = true
    }

    /** 逐条剪：每条先从 [store] 读最新的子工程（已删的记失败），听过的素材直接落到简报，再照简报出片 */
    suspend fun run(store: ProjectStore) {
        // Raised again here, so run also reports progress when begin was never called.
        _isRunning.value = true
        try {
            for (child in children) {
                // The child is re-read from the store on every step, so edits or deletions made
                // after the batch was built are seen; the match is by id only.
                val project = store.load().firstOrNull { it.id == child.id }
                if (project == null) {
                    set(child.id, Status.Failed(localized("项目已删除")))
                    // A missing child is recorded once and skipped, and no session is created for
                    // it.
                    continue
                }
                set(child.id, Status.Cutting)
                val status = try {
                    val session = sessionFactory(project)
                    session.start()
                    // If start stops at a brief waiting for approval, it is approved here without
                    // the user, so the session goes on to planning.
                    if (session.state.value is EditingSession.State.BriefReady) session.approveBrief()
                    // Only Ready counts as Done. The session's own failure message is kept, and
                    // any other end state (for example, still waiting for a choice) becomes a
                    // localized failure.
                    when (val state = session.state.value) {
                        is EditingSession.State.Ready -> Status.Done
                        is EditingSession.State.Failed -> Status.Failed(state.message)
                        else -> Status.Failed(localized("方案待定"))
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than recorded, so cancelling stops the whole
                    // batch; later children stay Queued.
                    throw e
                } catch (e: Exception) {
                    // One child failing does not stop the others.
                    Status.Failed(e.describe())
                }
                set(child.id, status)
            }
        } finally {
            // Runs on normal end, cancellation or error, so observers never see a batch stuck as
            // running.
            _isRunning.value = false
        }
    }

    private fun set(projectID: String, status: Status) {
        // The update is atomic on the flow; an unknown id leaves the list unchanged, and a
        // repeated id would update every matching row.
        _items.update { list -> list.map { if (it.projectID == projectID) it.copy(status = status) else it } }
    }
}
