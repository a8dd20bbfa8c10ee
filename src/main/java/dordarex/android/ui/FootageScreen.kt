/*
 * Builds the editing screen for one project's footage: a view model keyed by the project ID
 * supplies session, preview, render and export flows, and each is read as lifecycle-aware Compose
 * state. The player sits on top and the bottom input bar is always shown. The pane between them is
 * chosen from the session state: a progress pane while opening, a conversation pane while the
 * session is being set up, and the script pane once it is Ready. The session state also decides
 * whether the export and revert controls appear. Leaving the screen pauses the player and
 * disconnects the session, while sending the app to the background only pauses playback.
 */
package dordarex.android.ui

import dordarex.android.session.FootageViewModel
import dordarex.android.ui.FootageScreenComposables.approveLabel
import dordarex.android.ui.FootageScreenComposables.backButtonLabel
import dordarex.android.ui.FootageScreenComposables.retryLabel
import dordarex.android.ui.FootageScreenComposables.revertLabel
import dordarex.footage.model.CutOption
import dordarex.footage.session.FootageSession
import dordarex.protocol.ChatMessage
import dordarex.protocol.localized
import dordarex.session.DirectorStep

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import java.io.File

/**
 * 剧本屏:上半是播放器;下半按会话阶段切换:打开中/感知进度、
 * 会话建立期的对话区、剧本页。输入栏常驻在底部。
 */
@Composable
fun FootageScreen(projectID: String, onBack: () -> Unit) {
    // The key includes the project ID, so each project gets its own view model in the store, and
    // opening another project never reuses this one's session.
    val model: FootageViewModel = viewModel(key = "footage-$projectID",
        factory = FootageViewModel.factory(projectID))
    // Each flow is collected with collectAsStateWithLifecycle, so collection pauses while the
    // lifecycle is below STARTED and the last value stays on screen.
    val sessionState by model.session.state.collectAsStateWithLifecycle()
    val doc by model.session.document.collectAsStateWithLifecycle()
    val steps by model.session.steps.collectAsStateWithLifecycle()
    val liveText by model.session.liveText.collectAsStateWithLifecycle()
    val previewFrame by model.session.previewFrame.collectAsStateWithLifecycle()
    val sessionNotice by model.session.notice.collectAsStateWithLifecycle()
    val sessionNoticeIsError by model.session.noticeIsError.collectAsStateWithLifecycle()

    val segment by model.preview.currentSegment.collectAsStateWithLifecycle()
    val aspect by model.preview.aspect.collectAsStateWithLifecycle()
    val isPlaying by model.preview.isPlaying.collectAsStateWithLifecycle()
    val current by model.preview.currentTime.collectAsStateWithLifecycle()
    val showsTitle by model.preview.showsTitle.collectAsStateWithLifecycle()
    val previewError by model.preview.error.collectAsStateWithLifecycle()

    // A non-null render does two jobs: it marks the player as ready and it is the only condition,
    // besides no running export, that enables the export button.
    val render by model.render.collectAsStateWithLifecycle()
    val renderError by model.renderError.collectAsStateWithLifecycle()
    val export by model.export.collectAsStateWithLifecycle()

    val focusManager = LocalFocusManager.current

    // The draft is saved with rememberSaveable, so typed text survives configuration changes. It
    // is emptied only after a send, or replaced when a line is quoted.
    var draft by rememberSaveable { mutableStateOf("") }
    val draftFocus = remember { FocusRequester() }

    KeepScreenOn()
    NotificationPermission()
    // 页面销毁(返回)时停住播放器、断开会话
    DisposableEffect(model) {
        // This runs when the screen leaves composition or the model key changes. The player is
        // paused first so playback stops before the session it reads from is disconnected.
        onDispose {
            model.preview.player.pause()
            model.session.disconnect()
        }
    }
    // 切走 App 时停住播放器
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) {
        // Only playback stops here. The session stays connected, so coming back to the app does
        // not reopen the footage.
        model.preview.player.pause()
    }

    val project = model.session.project
    // The input mode is derived again on every recomposition from the session state and whether
    // indexes exist. Its enabled flag and hint feed the input bar directly.
    val inputMode = footageInputMode(sessionState, model.session.hasIndexes)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(project.name, overflow = TextOverflow.Ellipsis, maxLines = 1)
                },
                navigationIcon = { TextButton(onClick = onBack) { backButtonLabel() } },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Ink.paper, titleContentColor = Ink.ink),
            )
        },
        bottomBar = {
            val isReady = sessionState is FootageSession.State.Ready
            Column(modifier = Modifier.background(Ink.paper)) {
                // The export status line only shows in Ready. It turns red when the label starts
                // with the localized export-failure prefix and is muted otherwise.
                if (isReady) {
                    export.label?.let { label ->
                        Text(
                            text = label,
                            color = if (label.startsWith(localized("导出失败"))) Ink.redPen else Ink.inkMuted,
                            fontSize = 12.sp,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 2.dp),
                        )
                    }
                }
                // The send button hides on empty text only in Ready. In earlier stages it stays
                // visible, disabled or not as the input mode says.
                InputBar(
                    text = draft,
                    onTextChange = { draft = it },
                    enabled = inputMode.enabled,
                    hint = inputMode.hint,
                    focusRequester = draftFocus,
                    hidesSendWhenEmpty = isReady,
                    onSend = {
                        model.send(it)
                        draft = ""
                    },
                ) {
                    if (isReady) {
                        // Revert is offered only while the session reports something to revert.
                        // Export sits beside it at a fixed 88 dp width so the running and idle
                        // labels do not resize the bar.
                        if (model.session.canRevert) {
                            TextButton(onClick = model::revert) { revertLabel() }
                        }
                        Button(
                            onClick = model::export,
                            enabled = render != null && !export.isRunning,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Ink.ink,
                                contentColor = Ink.paper,
                                disabledContainerColor = Ink.inkMuted,
                                disabledContentColor = Ink.paper,
                            ),
                            contentPadding = PaddingValues(horizontal = 8.dp),
                            modifier = Modifier.width(88.dp),
                        ) {
                            // While an export runs, the button both disables itself and shows the
                            // running label, which prevents a second concurrent export from this
                            // button.
                            Text(if (export.isRunning) localized("导出中…") else localized("导出"), maxLines = 1)
                        }
                    }
                }
            }
        },
        containerColor = Ink.paper,
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                // 点空白收键盘
                .pointerInput(Unit) { detectTapGestures(onTap = { focusManager.clearFocus() }) },
        ) {
            // The aspect ratio prefers the render's own aspect and falls back to the preview's
            // aspect until a render exists. The preview frame path, when present, is wrapped as a
            // File.
            PlayerBlock(
                preview = model.preview,
                aspect = render?.info?.aspect ?: aspect,
                ready = render != null,
                isPlaying = isPlaying,
                overlay = render,
                currentTime = current,
                showsTitle = showsTitle,
                error = previewError,
                previewFrame = previewFrame?.let { File(it) },
            )

            // Idle shows a fixed opening title with no detail, Perceiving shows the session's
            // title and detail, Ready shows the script pane, and every other state falls through
            // to the conversation pane.
            when (val s = sessionState) {
                FootageSession.State.Idle -> PerceptionPane(localized("正在打开素材"), null)
                is FootageSession.State.Perceiving -> PerceptionPane(s.title, s.detail)
                is FootageSession.State.Ready -> {
                    // Quoting replaces the whole draft rather than appending to it. For example,
                    // quoting "abc" makes the draft 「abc」, then focus moves to the input so the
                    // user can type right after it.
                    FootageScriptPane(
                        render = render,
                        plan = s.plan,
                        indexes = doc.indexes,
                        workDirectory = model.session.workDirectory,
                        brief = doc.currentVersion?.brief,
                        note = s.note,
                        notice = sessionNotice,
                        noticeIsError = sessionNoticeIsError,
                        renderError = renderError,
                        currentSegment = segment,
                        onTap = model.preview::seekToSegment,
                        onQuote = { quoted ->
                            draft = "「$quoted」"
                            draftFocus.requestFocus()
                        },
                    )
                }
                else -> {
                    // Retry is offered when no indexes exist yet, or when the existing ones are
                    // empty, so a failure after usable indexes were built shows no retry button.
                    val canRetry = !model.session.hasIndexes || model.session.hasEmptyIndexes
                    FootageConversationPane(
                        messages = doc.messages,
                        state = s,
                        steps = steps,
                        liveText = liveText,
                        notice = sessionNotice,
                        noticeIsError = sessionNoticeIsError,
                        canRetry = canRetry,
                        onPick = model::chooseOption,
                        onApprove = model::approve,
                        onRetry = model::retry,
                    )
                }
            }
        }
    }
}

// ---------- 会话建立期对话区 ----------

@Composable
private fun FootageConversationPane(
    messages: List<ChatMessage>,
    state: FootageSession.State,
    steps: List<DirectorStep>,
    liveText: String,
    notice: String?,
    noticeIsError: Boolean,
    canRetry: Boolean,
    onPick: (CutOption) -> Unit,
    onApprove: () -> Unit,
    onRetry: () -> Unit,
) {
    val listState = rememberLazyListState()

    LazyColumn(
        state = listState,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Messages are keyed by their id, which keeps scroll position and item state stable as
        // messages arrive. The ids must therefore be unique within the list.
        items(messages, key = { it.id }) { message ->
            MessageBubble(message)
        }

        // At most one state item is appended after the messages. The three working states share
        // the key "working" because only one of them can be current, and unlisted states add
        // nothing.
        when (state) {
            is FootageSession.State.OptionsReady -> item("options") {
                CutOptionsCard(state.diagnosis, onPick)
            }
            is FootageSession.State.BriefReady -> item("brief") {
                // The brief card and its approve button share one list item, so they always scroll
                // and appear together.
                FootageBriefCard(state.brief, state.note, expandedInitially = true)
                Button(
                    onClick = onApprove,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Ink.ink,
                        contentColor = Ink.paper,
                    ),
                ) { approveLabel() }
            }
            FootageSession.State.Diagnosing -> item("working") {
                WorkingView(localized("编导在看素材"), steps, liveText)
            }
            FootageSession.State.Thinking -> item("working") {
                WorkingView(localized("编导在想方案"), steps, liveText)
            }
            FootageSession.State.Planning -> item("working") {
                WorkingView(localized("剪辑师在剪"), steps, liveText)
            }
            is FootageSession.State.Failed -> item("failed") {
                // The failure message is always shown, but the retry button depends on the
                // canRetry rule worked out by the caller.
                Text(state.message, color = Ink.redPen, fontSize = 15.sp, fontFamily = scriptFont)
                if (canRetry) {
                    TextButton(onClick = onRetry) { retryLabel() }
                }
            }
            else -> Unit
        }

        // 会话级 notice
        if (notice != null) {
            // The notice is added after the state item, so when present it is always the last row
            // and becomes the auto-scroll target.
            item("notice") {
                Text(notice,
                    color = if (noticeIsError) Ink.redPen else Ink.inkMuted,
                    fontSize = 13.sp)
            }
        }
    }

    // snapshotFlow emits the total item count each time it changes, and the list animates to the
    // last index. For example, 6 items scroll to index 5. A count of 0 is skipped because index -1
    // does not exist. Keying on listState starts this collector once for the pane's lifetime.
    LaunchedEffect(listState) {
        // 条目数变化时跟随滚动
        snapshotFlow { listState.layoutInfo.totalItemsCount }.collect { n ->
            if (n > 0) listState.animateScrollToItem(n - 1)
        }
    }
}
