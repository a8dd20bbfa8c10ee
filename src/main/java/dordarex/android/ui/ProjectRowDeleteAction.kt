/*
 * Only stores the project in pendingDelete and deletes nothing here; a later tap overwrites an
 * earlier pending project.
 */
package dordarex.android.ui

import dordarex.protocol.Project
import androidx.compose.runtime.MutableState

/**
 * 项目行的删除动作：把该项目记为待删除，交给确认流程。
 */
internal class ProjectRowDeleteAction(
    private val project: Project,
    private val pendingDelete: MutableState<Project?>,
) : () -> Unit {
    override fun invoke() {
        pendingDelete.value = project
    }
}
