/*
 * Renders the model download guide, driven by a ModelState plus two flags that pick the wording.
 * The title and subtitle come from the flags, with the English stage taking priority over an
 * upgrade. The area below the subtitle and the main button's label and enabled state come from the
 * state. The main button calls onStart. The text button and the system back key both call onSkip.
 * The screen only reports taps through these callbacks; starting the download and advancing
 * ModelState happen in the caller.
 */
package dordarex.android.ui

import dordarex.android.session.ModelState
import dordarex.protocol.localized
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 首启 / 模型升级引导。下载进行中主按钮禁用。[onSkip] 只让用户先去看看页面，
 *  不代表可转写或转写完成；返回键等同于跳过。[modelsChanged] 为真说明是模型版本升级
 *  触发的重下（措辞不同），为假是首次下载。提示语与按钮文案经 localized 处理。
 *  [englishStage] 为真说明现下的是英文阶段模型，措辞与约体积随之而变。 */
@Composable
fun ModelSetupScreen(
    state: ModelState,
    modelsChanged: Boolean,
    onStart: () -> Unit,
    onSkip: () -> Unit,
    englishStage: Boolean = false,
) {
    // 返回键走跳过逻辑，不让引导屏吞掉系统返回。
    BackHandler(onBack = onSkip)
    // The outer column stacks a fixed top gap, the weighted scrolling text area, then the two
    // buttons, so the buttons always sit at the bottom.
    Column(
        modifier = Modifier.fillMaxSize().background(Ink.paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(48.dp))
        Column(
            modifier = Modifier
                // 中间说明区自己滚动，底部按钮留在可见区域。
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // 大字标。
            Box(modifier = Modifier.height(180.dp), contentAlignment = Alignment.Center) {
                // The chosen glyph string is kept in one value so glyphSize sizes the same text
                // that is drawn.
                val glyphText = glyph("听", "Listen")
                Text(
                    glyphText,
                    color = Ink.redPen,
                    fontSize = glyphSize(glyphText),
                    fontFamily = scriptFont,
                )
            }
            // The English stage is checked first, so it wins even when modelsChanged is also true.
            val title = when {
                englishStage -> localized("再下载英文模型")
                modelsChanged -> localized("语音模型有更新")
                else -> localized("先下载语音模型")
            }
            Text(
                title,
                color = Ink.ink,
                fontSize = 28.sp,
                fontFamily = scriptFont,
                textAlign = TextAlign.Center,
                lineHeight = 36.sp,
            )
            // The subtitle follows the same priority as the title; the English stage passes
            // APPROX_EN_MB, and both other cases pass APPROX_MB.
            val subtitle = when {
                englishStage -> localized(
                    "转写语言是英文，还要一个英文识别模型，约 %d MB。建议连 Wi-Fi。",
                    APPROX_EN_MB,
                )
                modelsChanged -> localized(
                    "这个版本换了新的语音模型，要重新下载一次（约 %d MB）。建议连 Wi-Fi。", APPROX_MB,
                )
                else -> localized(
                    "转写在手机上本地完成，不传视频。需要一次性下载语音、标点和说话人模型，约 %d MB。建议连 Wi-Fi。",
                    APPROX_MB,
                )
            }
            Text(
                subtitle,
                color = Ink.inkMuted,
                fontSize = 16.sp,
                textAlign = TextAlign.Center,
                lineHeight = 24.sp,
            )
            // Only Downloading and Failed add rows here; any other state shows nothing under the
            // subtitle.
            if (state is ModelState.Downloading) {
                // A total of zero or less counts as unknown, so fraction is only read when a
                // positive total exists.
                val hasTotal = state.totalBytes > 0L
                if (hasTotal) {
                    LinearProgressIndicator(
                        progress = { state.fraction.toFloat() },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = Ink.ink,
                        trackColor = Ink.rule,
                    )
                } else {
                    // 总大小未知时用不定长进度，下面只提示正在连接。
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        color = Ink.ink,
                        trackColor = Ink.rule,
                    )
                }
                // mb uses integer division, so progress is shown in whole MB rounded down; for
                // example 1,500,000 of 3,000,000 bytes reads as 1 / 2 MB.
                Text(
                    if (hasTotal) localized("已下载 %s / %s MB", mb(state.doneBytes), mb(state.totalBytes))
                    else localized("正在连接…"),
                    color = Ink.inkMuted,
                    fontSize = 14.sp,
                )
            } else if (state is ModelState.Failed) {
                // The failure message is shown as it is, without passing through localized.
                Text(
                    state.message,
                    color = Ink.redPen,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
            }
        }
        // The button stays enabled in every state except Downloading, so it can start a first
        // download or retry after Failed.
        Button(
            onClick = onStart,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                // 限最大宽，别把主按钮拉成满屏长条；窄屏仍占满。
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .padding(horizontal = 32.dp),
            enabled = state !is ModelState.Downloading,
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Ink.ink, contentColor = Ink.paper,
                disabledContainerColor = Ink.rule, disabledContentColor = Ink.inkMuted,
            ),
        ) {
            // The button label follows the state. Failed offers a retry, Downloading shows
            // progress wording while the button is disabled, and every other state offers to
            // start.
            Text(
                localized(
                    when {
                        state is ModelState.Failed -> "重试"
                        state is ModelState.Downloading -> "正在下载…"
                        else -> "开始下载"
                    }
                ),
                fontSize = 16.sp,
            )
        }
        // The skip button is never disabled, so the user can leave even while a download is
        // running; it calls the same onSkip as the back key.
        TextButton(
            onClick = onSkip,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 4.dp, bottom = 24.dp),
        ) {
            // During a download the label suggests visiting the home page rather than skipping,
            // since the download keeps going.
            Text(
                localized(if (state is ModelState.Downloading) "先去首页看看" else "先跳过"),
                color = Ink.inkMuted,
                fontSize = 14.sp,
            )
        }
    }
}

/** 首次 / 升级下载的近似大小（MB），用于引导文案。 */
private const val APPROX_MB = 332
/** 英文阶段的近似大小（MB）。 */
const val APPROX_EN_MB = 78

/** pure: bytes → MB（整数，文案 / 进度用）。 */
fun mb(bytes: Long): Long = bytes / 1_048_576
