/*
 * Shows settings rows for a speech model pack: whether it is ready, how far its download has got,
 * why it failed, or that it is missing. ModelSection and EnglishModelRows each pass their own
 * ready and download labels to the shared ModelPackRows. ModelPackRows collects setup.state with
 * lifecycle awareness and asks setup to refresh when the rows enter composition. It then switches
 * on the current state. The retry button and the download button both call setup.start().
 */
package dordarex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dordarex.android.session.ModelSetup
import dordarex.android.session.ModelState
import dordarex.protocol.localized

/** 设置页「语音模型」section：已就绪 / 下载进度（%+MB 与进度条）/ 失败重试 / 未下载。 */
@Composable
fun ModelSection(setup: ModelSetup) {
    SectionHeader(localized("语音模型"))
    ModelPackRows(
        setup = setup,
        ready = localized("已就绪 · %s", "2026-09-12"),
        get = localized("下载语音模型（约 332 MB）"),
    )
    SectionNote(localized("转写、标点、分说话人都在手机上本地跑，模型只下一次；升级 App 不用重下。"))
}

/** 英文模型包（约 78MB）。 */
@Composable
fun EnglishModelRows(setup: ModelSetup) {
    ModelPackRows(
        setup = setup,
        ready = localized("英文模型已就绪"),
        get = localized("下载英文模型（约 %d MB）", APPROX_EN_MB),
    )
}

@Composable
private fun ModelPackRows(setup: ModelSetup, ready: String, get: String) {
    val state by setup.state.collectAsStateWithLifecycle()
    // LaunchedEffect keyed on Unit runs once each time the rows enter composition, not on every
    // recomposition, so state is re-probed whenever the settings page is opened.
    LaunchedEffect(Unit) { setup.refresh() } // 进设置页重新探测
    Column(Modifier.fillMaxWidth()) {
        when (val s = state) {
            is ModelState.Ready -> Text(ready, Modifier.padding(vertical = 8.dp), color = Ink.ink, fontSize = 14.sp)
            is ModelState.Downloading -> {
                // A totalBytes of zero or less means the size is not known yet, so a connecting
                // message and an indeterminate bar appear. Otherwise toInt truncates the
                // percentage, e.g. fraction 0.456 shows 45%.
                val progText = if (s.totalBytes <= 0L) localized("正在连接…") else
                    localized("正在下载 %d%% · %s / %s MB", (s.fraction * 100).toInt(), mb(s.doneBytes), mb(s.totalBytes))
                Text(progText, Modifier.padding(vertical = 8.dp), color = Ink.ink, fontSize = 14.sp)
                if (s.totalBytes > 0L) {
                    // Progress is passed as a lambda, so the indicator reads fraction when it
                    // draws.
                    LinearProgressIndicator(progress = { s.fraction.toFloat() }, modifier = Modifier.fillMaxWidth(),
                        color = Ink.ink, trackColor = Ink.rule)
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Ink.ink, trackColor = Ink.rule)
                }
            }
            is ModelState.Failed -> {
                Text(localized("下载失败：%s", s.message), Modifier.padding(vertical = 8.dp), color = Ink.redPen,
                    fontSize = 14.sp, lineHeight = 20.sp)
                // Retry calls the same start() as the first download; no separate resume path is
                // used here.
                TextButton(onClick = { setup.start() }, content = ModelSectionSingletons.retryButton)
            }
            is ModelState.Missing -> {
                Text(localized("未下载"), Modifier.padding(vertical = 8.dp), color = Ink.redPen, fontSize = 14.sp)
                TextButton(onClick = { setup.start() }) { Text(get, color = Ink.ink) }
            }
        }
    }
}
