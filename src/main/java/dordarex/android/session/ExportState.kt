/*
 * These are export states, each giving its own display label.
 */
package dordarex.android.session

import dordarex.android.render.ExportCopy

/** 导出进度/结果状态 */
sealed class ExportState {
    data object Idle : ExportState()
    data class Running(val progress: Int) : ExportState()
    data class Done(val text: String) : ExportState()
    data class Failed(val text: String) : ExportState()

    /**
     * Idle has no label, Running formats its progress, and Done and Failed show their own text.
     */
    val label: String?
        get() = when (this) {
            Idle -> null
            is Running -> ExportCopy.running(progress)
            is Done -> text
            is Failed -> text
        }

    val isRunning: Boolean get() = this is Running
}
