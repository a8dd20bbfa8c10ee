/*
 * Compose pieces for an editing screen: a video preview frame, a progress pane, chat bubbles, a
 * working view with a live timer, a bottom input bar, and two effect-only composables that keep
 * the screen awake and ask for notification permission. Each one draws only from the arguments it
 * is given and keeps no state shared with the others. PlayerBlock turns image files into bitmaps
 * through decodeScaled. WorkingView formats its timer with elapsedText and cleans its live text
 * with thinkTags.
 */
package dordarex.android.ui

import dordarex.android.player.PreviewPlayer
import dordarex.android.render.PreviewOverlay
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.localized
import dordarex.session.DirectorStep

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.ui.compose.PlayerSurface
import androidx.media3.ui.compose.SURFACE_TYPE_SURFACE_VIEW

import java.io.File

import kotlinx.coroutines.delay

/**
 * Matches both the opening and the closing think tag, so WorkingView strips every tag in a single
 * replace pass.
 */
private val thinkTags = Regex("</?think>")

/** 播放器区域最大高度占屏高的比例。 */
const val portraitPlayerHeightFraction = 0.40f

/**
 * Layers are drawn bottom to top: the player surface, then the title image (only when showsTitle
 * is set and the overlay has one), then captions, then the cover frame while not ready, then one
 * status layer. That status layer is a placeholder, an error with a retry button, or a play glyph.
 * Tapping toggles playback only once ready is true.
 */
@Composable
fun PlayerBlock(
    preview: PreviewPlayer,
    aspect: Float,
    ready: Boolean,
    isPlaying: Boolean,
    overlay: PreviewOverlay?,
    currentTime: Double,
    showsTitle: Boolean,
    error: String?,
    previewFrame: File? = null,
) {
    val configuration = LocalConfiguration.current
    // 夹住极端比例，避免长宽比过小或过大时高度失控。
    val safeAspect = aspect.coerceIn(0.4f, 2.5f)

    // 高度取屏高上限与按宽度 ÷ 长宽比算出的高度中较小者。
    val maxBoxHeight = configuration.screenHeightDp.dp * portraitPlayerHeightFraction
    // The 32dp removes the 16dp horizontal padding on each side. Example on a 400×800dp screen:
    // the cap is 800 × 0.40 = 320dp. With aspect 1.78 the width-based height is 368 / 1.78 ≈
    // 207dp, which is used as is. With aspect 0.5 it is 736dp, so the 320dp cap wins.
    val fallbackHeight = (configuration.screenWidthDp.dp - 32.dp) / safeAspect
    val staticHeight = if (fallbackHeight < maxBoxHeight) fallbackHeight else maxBoxHeight

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(staticHeight)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Fills the outer height and takes its width from the aspect ratio. When the screen-height
        // cap applies, this frame is narrower than the row and sits centered in it.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .aspectRatio(safeAspect)
                .clip(RoundedCornerShape(12.dp))
                .background(Ink.player)
                .clickable(enabled = ready, onClick = { preview.toggle() }),
            contentAlignment = Alignment.TopStart,
        ) {
            PlayerSurface(preview.player, Modifier.fillMaxSize(), SURFACE_TYPE_SURFACE_VIEW)
            val titleImage = overlay?.titleImage
            if (showsTitle && titleImage != null) {
                // Keyed on the file, so the decode runs once per title image rather than on every
                // recomposition driven by currentTime.
                val title = remember(titleImage) { decodeScaled(titleImage, 1080) }
                if (title != null) {
                    Image(
                        bitmap = title.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            // 字幕叠在画面之上。
            if (overlay != null) {
                CaptionOverlayView(overlay, currentTime, Modifier.fillMaxSize())
            }
            // 未就绪时先显示预览帧；解码失败则不显示。
            val cover = if (!ready && previewFrame != null) {
                // Any exception or null result leaves cover null. The placeholder text then shows
                // instead, because it is drawn only when there is no cover.
                remember(previewFrame) { runCatching { decodeScaled(previewFrame, 720) }.getOrNull() }
            } else null
            if (cover != null) {
                Image(
                    bitmap = cover.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The three states exclude each other: the error and the paused glyph can only appear
            // after ready is true. An error therefore does not replace the cover or placeholder
            // while still loading.
            if (!ready) {
                if (cover == null) Text(
                    text = localized("\u6210\u7247\u4f1a\u51fa\u73b0\u5728\u8fd9\u91cc"),
                    modifier = Modifier.align(Alignment.Center),
                    color = Ink.paper.copy(alpha = 0.6f),
                    fontFamily = scriptFont,
                )
            } else if (error != null) {
                Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(text = error, color = Color.White, fontFamily = scriptFont)
                    TextButton(onClick = preview::retry, content = EditorPartsComposables.textButtonRetry)
                }
            } else if (!isPlaying) {
                // 已就绪但暂停时，角上显示圆形播放钮
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp)
                        .size(36.dp)
                        .background(Ink.ink.copy(alpha = 0.45f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = "▶", color = Color.White, fontSize = 28.sp)
                }
            }
        }
    }
}

/** 按 2 的幂降采样解码图片，使长边尽量接近 [maxSide]；读不出尺寸时返回 null。 */
fun decodeScaled(file: File, maxSide: Int): Bitmap? {
    // This first pass reads only the dimensions and allocates no pixels. If the file cannot be
    // read, outWidth and outHeight stay non-positive, which triggers the null return below.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.absolutePath, bounds)
    val side = maxOf(bounds.outWidth, bounds.outHeight)
    if (side <= 0) return null
    var sample = 1
    // Halves the long side until one more halving would fall below maxSide, so the decoded long
    // side ends up between maxSide and twice maxSide. Example: side 4000, maxSide 1080. 4000/2 =
    // 2000 ≥ 1080 gives sample 2; 4000/4 = 1000 < 1080 stops the loop, so the long side is about
    // 2000. A 1000px image keeps sample 1.
    while (side / (sample * 2) >= maxSide) sample *= 2
    // The second pass can still return null if the pixel data cannot be decoded.
    return BitmapFactory.decodeFile(
        file.absolutePath,
        BitmapFactory.Options().apply { inSampleSize = sample },
    )
}

/** 进行中状态：转圈 + 标题，[detail] 为可选的细节说明。 */
@Composable
fun PerceptionPane(title: String, detail: String?) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = Ink.ink)
        Spacer(Modifier.height(16.dp))
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 24.dp),
            color = Ink.ink,
            fontSize = 16.sp,
            fontFamily = scriptFont,
            textAlign = TextAlign.Center,
        )
        // The optional detail line is smaller and muted, and it takes no space at all when null.
        if (detail != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = detail,
                modifier = Modifier.padding(horizontal = 24.dp),
                color = Ink.inkMuted,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}

// ───────────────────────── 消息气泡 ─────────────────────────

@Composable
fun MessageBubble(message: ChatMessage) {
    // System messages are a centered, full-width, small muted line with no bubble. The early
    // return skips the bubble row entirely.
    if (message.role == ChatRole.SYSTEM) {
        Text(
            text = message.text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 2.dp),
            color = Ink.inkMuted,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 16.sp,
        )
        return
    }
    // Only USER messages align to the end. Every other non-system role aligns to the start.
    val isUser = message.role == ChatRole.USER
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // 用户消息带高亮底色，其余为透明底。
        Text(
            text = message.text,
            modifier = Modifier
                .widthIn(max = 320.dp)
                .background(
                    if (isUser) Ink.highlighter.copy(alpha = 0.55f) else Color.Transparent,
                    RoundedCornerShape(8.dp),
                )
                .padding(horizontal = 10.dp, vertical = 6.dp),
            color = Ink.ink,
            fontSize = 16.sp,
            fontFamily = scriptFont,
            lineHeight = 24.sp,
        )
    }
}

// ──────────────────── 工作中 / 输入栏 ────────────────────

fun elapsedText(seconds: Long): String =
    if (seconds < 60) localized("%d 秒", seconds) else localized("%d 分 %d 秒", seconds / 60, seconds % 60)

/** 工作中视图：标题 + 计时 + 已完成步骤逐条 ✓ + 底部实时文本（去掉 think 标签后的末 240 字）。
 *  计时每秒刷新，[title] 变化时重新计时。 */
@Composable
fun WorkingView(title: String, steps: List<DirectorStep>, liveText: String) {
    // Both values are keyed on title. The same title survives recomposition, while a new title
    // restarts the count from zero.
    val since = remember(title) { System.currentTimeMillis() }
    var elapsed by remember(title) { mutableStateOf(0L) }
    // The loop ends only when its coroutine is cancelled, which happens when title changes or the
    // view leaves composition.
    LaunchedEffect(title) {
        while (true) {
            // Example: 125000 ms since start gives 125 s, which elapsedText formats as 2 minutes 5
            // seconds.
            elapsed = (System.currentTimeMillis() - since) / 1000
            delay(1000)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = localized("%s\uff08\u5df2 %s\uff09", title, elapsedText(elapsed)),
            color = Ink.redPen,
            fontWeight = FontWeight.Bold,
        )
        steps.forEach { step ->
            Text(text = "✓ ${step.summary}", color = Ink.inkMuted, fontSize = 14.sp)
        }
        if (liveText.isNotEmpty()) {
            // Tags are removed before truncating, so all 240 characters are visible text. takeLast
            // keeps the newest output.
            Text(
                text = liveText
                    .replace(thinkTags, "")
                    .takeLast(240),
                modifier = Modifier.padding(top = 4.dp),
                color = Ink.inkMuted,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 16.sp,
            )
        }
    }
}

/** 底部输入栏：输入框占满剩余宽度，[trailing] 槽位在最右。 */
@Composable
fun InputBar(
    text: String,
    onTextChange: (String) -> Unit,
    enabled: Boolean,
    hint: String,
    focusRequester: FocusRequester,
    /** 无输入时隐藏发送按钮。 */
    hidesSendWhenEmpty: Boolean = false,
    onSend: (String) -> Unit,
    trailing: @Composable RowScope.() -> Unit = EditorPartsComposables.emptyScope,
) {
    // The union of the two insets keeps the bar above whichever is larger, the open keyboard or
    // the navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Ink.paper)
            // 避开导航栏与键盘。
            .windowInsetsPadding(WindowInsets.navigationBars.union(WindowInsets.ime))
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // weight(1f) gives the field whatever width remains after the send button and the trailing
        // content.
        OutlinedTextField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester),
            enabled = enabled,
            textStyle = LocalTextStyle.current.copy(fontFamily = scriptFont),
            placeholder = {
                Text(hint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            },
            maxLines = 3,
        )
        // When hidesSendWhenEmpty is false, the button is always shown but disabled for blank
        // input. When it is true, the button is hidden while the text is blank. Whitespace-only
        // text counts as blank. onSend receives the trimmed text, and the bar itself never changes
        // the field's value.
        if (!hidesSendWhenEmpty || text.isNotBlank()) {
            Button(
                onClick = { onSend(text.trim()) },
                enabled = enabled && text.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Ink.ink, contentColor = Ink.paper),
            ) { EditorPartsComposables.buttonSend(this) }
        }
        // The trailing slot goes last in the row, after the send button, and shares the 8dp
        // spacing.
        trailing()
    }
}

/** 组合期间保持屏幕常亮，离开组合时恢复。 */
@Composable
fun KeepScreenOn() {
    val view = LocalView.current
    // Keyed on the view. onDispose sets the flag back to false when the composable leaves
    // composition or the view instance changes.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
}

/** Android 13+ 上申请 POST_NOTIFICATIONS；已授权则不弹。 */
@Composable
fun NotificationPermission() {
    // Below API 33 this returns before any launcher is registered. Because SDK_INT is fixed for
    // the process, the same branch is taken on every recomposition.
    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return
    val context = androidx.compose.ui.platform.LocalContext.current
    // The result callback is empty, so a grant or denial triggers nothing here.
    val requester = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
    ) { }
    // Runs once per entry into composition. It launches the system prompt only when the permission
    // is not already granted.
    LaunchedEffect(Unit) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.POST_NOTIFICATIONS,
            ) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) requester.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}
