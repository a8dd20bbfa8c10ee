/*
 * Renders the version block of a settings screen. It shows the app version, the current state of
 * an app update flow, and a single action button. It also offers a long-press dialog for setting a
 * custom download source. Update progress arrives as a state flow from AppUpdateFlow, and the
 * section redraws whenever that state changes. Tapping Check calls back into the flow, and
 * installing goes through ApkInstaller. The custom source is kept in UpdateSource and mirrored in
 * local Compose state so the version line can mark when an override is active.
 */
package dordarex.android.ui

import dordarex.android.net.ApkInstaller
import dordarex.android.net.UpdateSource
import dordarex.android.session.AppUpdateFlow
import dordarex.android.session.UpdateState
import dordarex.protocol.localized
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun UpdateSection(flow: AppUpdateFlow) {
    val context = LocalContext.current
    // Collection follows the lifecycle, so updates stop while the screen is not at least started
    // and resume afterwards.
    val uiState by flow.state.collectAsStateWithLifecycle()
    var showOverrideDialog by remember { mutableStateOf(false) }
    // Read once per composition lifetime and refreshed only after Save; a null value means no
    // override and hides the custom-source suffix.
    var overrideSource by remember { mutableStateOf(UpdateSource.override(context)) }

    SectionHeader(localized("版本"))
    Column(modifier = Modifier.fillMaxWidth()) {
        // Long-pressing the version line opens the custom update source dialog.
        Text(
            text = localized("爱剪 %s (%d)", "1.0.7", 15) +
                if (overrideSource != null) localized(" · 自定义源") else "",
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(onClick = {}, onLongClick = { showOverrideDialog = true })
                .padding(vertical = 8.dp),
            color = Ink.ink,
            fontSize = 14.sp,
        )

        // Binding the state to a local lets each branch smart-cast to its subtype and read fields
        // such as version or fraction.
        when (val state = uiState) {
            // Idle adds no status text; only the check button below appears.
            UpdateState.Idle -> Unit

            UpdateState.Checking -> Text(
                text = localized("正在检查…"),
                color = Ink.inkMuted,
                fontSize = 14.sp,
            )

            is UpdateState.Downloading -> {
                // The percentage is truncated, not rounded; a fraction of 0.457 becomes 45.7,
                // which shows as 45%.
                Text(
                    text = localized(
                        "正在下载 %s · %d%%",
                        state.version,
                        (state.fraction * 100).toInt(),
                    ),
                    color = Ink.ink,
                    fontSize = 14.sp,
                )
                // The indicator expects a Float in a lambda, so the fraction is converted on each
                // read.
                LinearProgressIndicator(
                    progress = { state.fraction.toFloat() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp),
                    color = Ink.ink,
                    trackColor = Ink.rule,
                )
            }

            is UpdateState.Ready -> {
                Text(
                    text = localized(
                        "%s 已下载，点「安装」由系统覆盖安装，项目和模型都不会丢。",
                        state.version,
                    ),
                    color = Ink.ink,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
                // This warning appears only when the Ready state flags a model change, and it uses
                // the red pen color to stand out.
                if (state.modelsWillChange) {
                    Text(
                        text = localized("这个版本换了语音模型，装完打开会要求重新下载一次。"),
                        color = Ink.redPen,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                // Blank or whitespace-only notes are skipped so no empty gap appears under the
                // message.
                if (state.notes.isNotBlank()) {
                    Text(
                        text = state.notes,
                        modifier = Modifier.padding(top = 4.dp),
                        color = Ink.inkMuted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
            }

            is UpdateState.Message -> Text(
                text = state.text,
                color = if (state.isError) Ink.redPen else Ink.inkMuted,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }

        // A delegated property cannot be smart-cast, so the state is copied to a plain local; the
        // onClick lambda then keeps the Ready value it was composed with.
        val current = uiState
        if (current is UpdateState.Ready) {
            TextButton(
                onClick = {
                    if (ApkInstaller.canInstall(context)) {
                        // Installation starts only when ApkInstaller reports permission; otherwise
                        // the permission screen opens and the user has to tap Install again
                        // afterwards.
                        ApkInstaller.install(context, current.apk)
                    } else {
                        ApkInstaller.openInstallPermission(context)
                    }
                },
            ) { Text(text = localized("安装 %s", current.version), color = Ink.ink) }
        } else if (current != UpdateState.Checking && current !is UpdateState.Downloading) {
            // This shows for Idle and Message states and is hidden while checking or downloading,
            // which prevents a second check from overlapping one already running.
            TextButton(onClick = { flow.check() }) { Text(text = localized("检查更新"), color = Ink.ink) }
        }
    }
    SectionNote(localized("升级只重装 App 本身（约 100 MB），语音模型和项目留在手机上。"))

    if (showOverrideDialog) {
        // Remembered inside the if block, so each time the dialog opens the text starts again from
        // the saved override, or from empty when there is none.
        var overrideText by remember { mutableStateOf(overrideSource ?: "") }
        // Save rereads the override after storing it rather than reusing the typed text, so the
        // version-line suffix reflects whatever UpdateSource actually keeps.
        AlertDialog(
            onDismissRequest = { showOverrideDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    UpdateSource.setOverride(context, overrideText)
                    overrideSource = UpdateSource.override(context)
                    showOverrideDialog = false
                }) { Text(text = localized("保存"), color = Ink.ink) }
            },
            dismissButton = {
                TextButton(onClick = { showOverrideDialog = false }) {
                    // Cancelling closes without writing, so any edited text is dropped.
                    Text(text = localized("取消"), color = Ink.inkMuted)
                }
            },
            title = { Text(text = localized("升级源"), color = Ink.ink) },
            text = {
                Column(modifier = Modifier) {
                    // Tells the user that leaving the field blank means the default source is
                    // used.
                    Text(
                        text = localized(
                            "升级包和语音模型从这里下。留空用默认：%s",
                            "https://downloads.example",
                        ),
                        color = Ink.inkMuted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                    // The field is single-line, which keeps the source entry on one line inside
                    // the dialog.
                    OutlinedTextField(
                        value = overrideText,
                        onValueChange = { overrideText = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        label = { Text(text = localized("下载源")) },
                        placeholder = { Text(text = "https://downloads.example", color = Ink.inkMuted, fontSize = 13.sp) },
                        singleLine = true,
                    )
                }
            },
        )
    }
}
