/*
 * Tracks an on-device model's download state on a StateFlow. It probes installed() at construction
 * and on refresh. start() runs download in the given scope and turns progress callbacks into
 * Downloading values. It then probes again to choose Ready or Failed. Both methods check the
 * shared job, so a running download is neither duplicated nor overwritten.
 */
package dordarex.android.session

import dordarex.protocol.localized
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 端侧模型的按需下载管理：installed 探测模型是否就绪，download 执行下载并回报进度，state 对外暴露当前状态。
 */
class ModelSetup(
    private val installed: () -> Boolean,
    private val scope: CoroutineScope,
    private val download: suspend (onProgress: (Long, Long) -> Unit) -> Unit,
) {
    private val _state = MutableStateFlow(if (installed()) ModelState.Ready else ModelState.Missing)
    val state: StateFlow<ModelState> = _state.asStateFlow()

    private var job: Job? = null

    /** 正在下载时不打断；否则按 installed() 重新探测为 Ready 或 Missing。 */
    fun refresh(): Unit {
        if (job?.isActive == true && _state.value is ModelState.Downloading) return
        _state.value = if (installed()) ModelState.Ready else ModelState.Missing
    }

    /** 触发下载（幂等）：已在下载则不重复；下完重新探测，目录不完整即 Failed。 */
    fun start() {
        if (job?.isActive == true) return
        // A total of -1 marks the size as unknown until the first progress callback.
        _state.value = ModelState.Downloading(0, -1)
        job = scope.launch {
            try {
                download { done, total -> _state.value = ModelState.Downloading(done, total) }
                _state.value = if (installed()) ModelState.Ready
                    else ModelState.Failed(localized("下载完了但模型目录不完整，请重试"))
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of being
                // reported as Failed.
                throw e
            } catch (e: Exception) {
                _state.value = ModelState.Failed(e.message ?: e.toString())
            }
        }
    }
}
