/*
 * Runs one check-then-download update cycle in the given scope and publishes each step as a
 * StateFlow value. A call while a job is active is ignored; otherwise the flow moves to Checking,
 * then to an up-to-date Message, or downloads at once, moving through Downloading fractions to
 * Ready with the file. Failure in either step ends in an error Message.
 */
package dordarex.android.session

import dordarex.android.net.AppUpdater
import dordarex.protocol.localized
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 应用内自动更新流程：后台检查 → 有新版则自动下载 → 下载完成后进入 Ready 状态。
 */
class AppUpdateFlow(
    private val scope: CoroutineScope,
    private val currentVersionName: String,
    private val check: suspend () -> AppUpdater.Status,
    private val download: suspend (AppUpdater.Manifest, (Double) -> Unit) -> File,
) {
    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    internal val state: StateFlow<UpdateState> = _state.asStateFlow()
    private var job: Job? = null

    fun check() {
        // This guard keeps two checks or downloads from running at once.
        if (job?.isActive == true) return
        _state.value = UpdateState.Checking
        job = scope.launch {
            val status = try {
                // check here is the injected lambda, not this method.
                check.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = UpdateState.Message(
                    localized("检查更新失败：%s", e.message ?: e),
                    isError = true,
                )
                return@launch
            }
            when (status) {
                is AppUpdater.Status.UpToDate -> _state.value = UpdateState.Message(
                    localized("已经是最新版 %s。", currentVersionName),
                )
                is AppUpdater.Status.Available -> {
                    val version = status.manifest.versionName
                    // Progress shows 0 before the first callback arrives.
                    _state.value = UpdateState.Downloading(version, 0.0)
                    try {
                        val file = download(status.manifest) { fraction ->
                            _state.value = UpdateState.Downloading(version, fraction)
                        }
                        _state.value = UpdateState.Ready(
                            version = version,
                            apk = file,
                            notes = status.manifest.notes,
                            modelsWillChange = status.modelsWillChange,
                        )
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        _state.value = UpdateState.Message(
                            localized("下载失败：%s", e.message ?: e),
                            isError = true,
                        )
                    }
                }
            }
        }
    }
}
