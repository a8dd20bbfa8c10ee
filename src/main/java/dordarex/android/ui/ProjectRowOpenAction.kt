/*
 * busy is fixed when the action is built, so a tap follows that snapshot, not later state.
 */
package dordarex.android.ui

import dordarex.protocol.Project

/**
 * 项目行的点击动作：该项目处于批处理中时转到批处理，否则打开该项目。
 */
internal class ProjectRowOpenAction(
    private val busy: Boolean,
    private val onBatch: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val project: Project,
) : () -> Unit {
    override fun invoke() {
        if (busy) onBatch() else onOpen(project.id)
    }
}
