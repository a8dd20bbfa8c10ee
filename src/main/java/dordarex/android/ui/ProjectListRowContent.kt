/*
 * Renders one project row by index. It reads the live working map, project list and batch state,
 * then derives a status string and a working flag. It builds remembered open and delete actions
 * and draws ProjectRow followed by a divider. Open goes through ProjectRowOpenAction, while delete
 * only stores the project in pendingDelete for later handling.
 */
package dordarex.android.ui

import dordarex.android.session.ProjectListViewModel
import dordarex.android.session.ProjectRowItem
import dordarex.android.session.ProjectRows
import dordarex.protocol.Project
import dordarex.session.SliceBatch
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

/**
 * 项目列表中单行的内容：算出状态文字、缩略图与点击/删除动作，再画出该行和分隔线。
 */
class ProjectListRowContent(
    private val items: List<ProjectRowItem>,
    private val busyIDs: Set<String>,
    private val vm: ProjectListViewModel,
    private val onBatch: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val working: State<Map<String, String?>>,
    private val projects: State<List<Project>>,
    private val batchRunning: State<Boolean>,
    private val batchItems: State<List<Pair<String?, SliceBatch.Item>>>,
    private val pendingDelete: MutableState<Project?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int): Unit {
        val item = items[index]
        val p = item.project
        // busyIDs is a plain set fixed at construction, not a State, so busy changes only when a
        // new instance is made.
        val busy = p.id in busyIDs

        // 正在处理的项目直接显示处理中的文字，否则按子项目数与批处理进度算出状态
        val status = working.value[p.id]
            ?: ProjectRows.status(
                p,
                projects.value.count { it.parentID == p.id },
                sliceProgress(batchRunning, batchItems, p),
            )
        // Read from the map rather than from status, because the computed status is also non-null.
        val isWorking = working.value[p.id] != null
        val thumbnail = vm.thumbnail(p)

        // Keyed on every input, so a change in busy rebuilds the action; without that key, taps
        // would keep going to the old target.
        val onOpen = remember(busy, onBatch, this.onOpen, p) {
            ProjectRowOpenAction(busy, onBatch, this.onOpen, p)
        }
        val onDelete = remember(p) {
            ProjectRowDeleteAction(p, pendingDelete)
        }

        ProjectRow(item, status, isWorking, thumbnail, onOpen, onDelete)
        HorizontalDivider(color = Ink.rule)
    }
}
