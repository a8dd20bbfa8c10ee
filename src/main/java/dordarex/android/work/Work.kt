package dordarex.android.work

import kotlinx.coroutines.flow.StateFlow

/** 一个项目在后台跑着的活：项目会话加导出，状态给卡片和 [WorkKeeper] 看。 */
interface Work {
    val projectID: String

    /** 没有在跑的事时为 null。 */
    val status: StateFlow<WorkStatus?>

    /** 撤销这个项目的一切在飞协程。 */
    fun cancel()
}
