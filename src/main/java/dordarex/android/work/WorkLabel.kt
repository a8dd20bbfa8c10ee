package dordarex.android.work

import dordarex.android.session.ExportState
import dordarex.footage.session.FootageSession
import dordarex.protocol.localized
import dordarex.session.EditingSession

/** 会话阶段 + 导出状态 → 卡片文案；没有在跑的事就是 null。 */
object WorkLabel {
    fun ofBatch(parentName: String, finished: Int, total: Int): WorkStatus =
        WorkStatus(parentName, localized("切片进行中 · 已处理 %d/%d", finished, total))

    fun of(name: String, state: EditingSession.State, export: ExportState): WorkStatus? {
        if (export.isRunning) return WorkStatus(name, export.label ?: "")
        val text = when (state) {
            is EditingSession.State.Perceiving -> perceiving(state.title, state.detail)
            EditingSession.State.Thinking -> localized("编导在看素材、想方案")
            EditingSession.State.Planning -> localized("剪辑师在剪")
            else -> return null
        }
        return WorkStatus(name, text)
    }

    fun ofFootage(name: String, state: FootageSession.State, export: ExportState): WorkStatus? {
        if (export.isRunning) return WorkStatus(name, export.label ?: "")
        val text = when (state) {
            is FootageSession.State.Perceiving -> perceiving(state.title, state.detail)
            FootageSession.State.Diagnosing -> localized("编导在看素材")
            FootageSession.State.Thinking -> localized("编导在想方案")
            FootageSession.State.Planning -> localized("剪辑师在剪")
            else -> return null
        }
        return WorkStatus(name, text)
    }

    private fun perceiving(title: String, detail: String?) =
        if (detail.isNullOrEmpty()) title else "$title · $detail"
}
