/*
 * Builds the project editor screen. It gets a SessionViewModel for the project and collects its
 * session, layout, preview, render and export flows as lifecycle-aware state. From the session
 * state it picks the pane that fills the body. inputMode maps that same state to whether the
 * bottom input accepts text and which hint it shows. ConversationPane shows the chat messages,
 * adds at most one state-specific card, and follows the newest item. User actions go back to the
 * view model (send, revert, export, approve, retry, approveTopics), while the draft text is held
 * here and filled by quote and example taps.
 */
package dordarex.android.ui

import dordarex.android.script.ScriptRows
import dordarex.android.session.SessionViewModel
import dordarex.brain.Topic
import dordarex.protocol.ChatMessage
import dordarex.protocol.ChatRole
import dordarex.protocol.EditSuggestion
import dordarex.protocol.EditSuggestions
import dordarex.protocol.localized
import dordarex.session.DirectorStep
import dordarex.session.EditingSession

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
import androidx.compose.ui.Alignment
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
 * The whole editor: top bar, preview, slot SWITCHES content —
 * the perception pane while a slice is opening/transcribing, the script
 * pane (plus the persistent edit input) once Ready, and begin-mode content +
 * input otherwise.
 */
@Composable
fun EditorScreen(
    projectID: String,
    onBack: () -> Unit,
    onSliceApproved: () -> Unit,
) {
    // The key includes projectID, so each project gets its own view model entry in the store,
    // built by a factory for the same id. Opening another project therefore never reuses this
    // session's state.
    val model: SessionViewModel = viewModel(
        key = "session-$projectID",
        factory = SessionViewModel.factory(projectID),
    )
    // Every value below recomposes the screen when its flow emits, and collectAsStateWithLifecycle
    // stops collecting while the lifecycle is below STARTED.
    val state by model.session.state.collectAsStateWithLifecycle()
    val project by model.session.project.collectAsStateWithLifecycle()
    val steps by model.session.steps.collectAsStateWithLifecycle()
    val liveText by model.session.liveText.collectAsStateWithLifecycle()
    val previewFrame by model.session.previewFrame.collectAsStateWithLifecycle()
    val notice by model.session.notice.collectAsStateWithLifecycle()
    val noticeIsError by model.session.noticeIsError.collectAsStateWithLifecycle()
    // A non-null layout marks the preview as ready and is required before the script summary line
    // can be computed.
    val layout by model.layout.collectAsStateWithLifecycle()
    // Preview: per-segment playback.
    val currentSegment by model.preview.currentSegment.collectAsStateWithLifecycle()
    val previewAspect by model.preview.aspect.collectAsStateWithLifecycle()
    val isPlaying by model.preview.isPlaying.collectAsStateWithLifecycle()
    val currentTime by model.preview.currentTime.collectAsStateWithLifecycle()
    val showsTitle by model.preview.showsTitle.collectAsStateWithLifecycle()
    val previewError by model.preview.error.collectAsStateWithLifecycle()
    // Render + export: the preview uses the render when one exists; the
    // export button's label/enabled state follows the export state.
    val render by model.render.collectAsStateWithLifecycle()
    // renderError goes only to the script pane; it does not change the export button.
    val renderError by model.renderError.collectAsStateWithLifecycle()
    // export supplies both the status label above the input and the isRunning flag that disables
    // the export button and swaps its text.
    val export by model.export.collectAsStateWithLifecycle()
    // Topic-approval batch in flight — surfaced on the topics card.
    val batchBusy by model.batchBusy.collectAsStateWithLifecycle()

    val focusManager = LocalFocusManager.current
    // rememberSaveable keeps the draft across configuration changes such as rotation; it is
    // cleared only after a send.
    var inputText by rememberSaveable { mutableStateOf("") }
    // A single requester is shared so that both onQuote and onExample can move focus into the
    // input after they overwrite the draft.
    val inputFocus = remember { FocusRequester() }

    KeepScreenOn()
    NotificationPermission()

    // Runs when the screen leaves composition or the model changes: the preview pauses (work that
    // is still running stays in front of the user through the app's WorkKeeper).
    DisposableEffect(model) {
        onDispose {
            model.preview.player.pause()
        }
    }

    // Preview pauses when the app backgrounds.
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { model.preview.player.pause() }

    // This is recomputed on each recomposition from the current state, so the input's enabled flag
    // and hint always follow the latest state.
    val mode = inputMode(state, model.session.hasTranscripts)

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        project.name,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onBack, content = EditorScreenComposables.textButtonBack)
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Ink.paper,
                    titleContentColor = Ink.ink,
                ),
            )
        },
        // Pinned at the bottom: the persistent edit input and, on the script
        // pane, undo/export.
        bottomBar = {
            val ready = state is EditingSession.State.Ready
            Column(
                Modifier.background(Ink.paper),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Copying the label into a local val lets the null check below smart-cast it to
                // String for the Text call and the prefix test.
                val label = export.label
                if (ready && label != null) {
                    Text(
                        label,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 2.dp),
                        fontSize = 12.sp,
                        color = if (label.startsWith(localized("导出失败"))) {
                            // The red colour is chosen by a prefix match against a localized
                            // string, so it depends on the failure label starting with exactly
                            // that localized text; any other label is muted.
                            Ink.redPen
                        } else {
                            Ink.inkMuted
                        },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Positional arguments are the draft, its setter, the enabled flag and hint from
                // inputMode, and the shared focus requester. onSend passes the text to the model,
                // then empties the draft. hidesSendWhenEmpty is on only in Ready, where the
                // trailing keys share the row.
                InputBar(
                    inputText,
                    { inputText = it },
                    mode.enabled,
                    mode.hint,
                    inputFocus,
                    hidesSendWhenEmpty = ready,
                    // Undo/export keys only on the script pane.
                    trailing = {
                        if (ready) {
                            // Undo only when there is something to undo.
                            if (model.session.canRevert) {
                                // canRevert is read during composition, so the undo key appears or
                                // disappears on the recomposition after it changes.
                                TextButton(onClick = { model.revert() }) {
                                    EditorScreenComposables.textButtonPrevious(this)
                                }
                            }
                            // Export needs an existing render and no export already running. For
                            // example, with a render present and an export running, the button is
                            // disabled and shows the running text.
                            val canExport = render != null && !export.isRunning
                            Button(
                                onClick = { model.export() },
                                modifier = Modifier.width(88.dp),
                                enabled = canExport,
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Ink.ink,
                                    contentColor = Ink.paper,
                                    disabledContainerColor = Ink.inkMuted,
                                    disabledContentColor = Ink.paper,
                                ),
                                contentPadding =
                                    PaddingValues(
                                        horizontal = 8.dp,
                                    ),
                            ) {
                                // The button text follows export.isRunning, in step with the
                                // enabled check above.
                                Text(
                                    localized(
                                        if (export.isRunning) {
                                            "导出中…"
                                        } else {
                                            "导出"
                                        },
                                    ),
                                    maxLines = 1,
                                )
                            }
                        }
                    },
                    onSend = {
                        model.send(it)
                        inputText = ""
                    },
                )
            }
        },
        containerColor = Ink.paper,
    ) { padding ->
        // Tapping empty space outside the input dismisses the keyboard.
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures { focusManager.clearFocus() } },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The render's own aspect wins when a render exists; otherwise the preview's aspect is
            // used. The previewFrame path string is wrapped as a File, and null stays null.
            PlayerBlock(
                model.preview,
                render?.info?.aspect ?: previewAspect,
                ready = layout != null,
                isPlaying = isPlaying,
                overlay = render,
                currentTime = currentTime,
                showsTitle = showsTitle,
                error = previewError,
                previewFrame = previewFrame?.let(::File),
            )
            // Binding state to s lets the Perceiving and Ready branches smart-cast to read their
            // fields. Other states, such as AwaitingGoal, Question, BriefReady, TopicsReady,
            // Thinking, Planning and Failed, fall to the conversation pane. Its suggestions are
            // made from the summed duration of all transcripts and the largest speaker count,
            // using 0 speakers when there are no transcripts.
            when (val s = state) {
                // Idle shows the opening text with no detail line.
                EditingSession.State.Idle ->
                    PerceptionPane(localized("正在打开视频"), null)
                is EditingSession.State.Perceiving ->
                    PerceptionPane(s.title, s.detail)
                is EditingSession.State.Ready -> {
                    // summary stays null until a layout exists, so ScriptPane must handle a
                    // missing summary.
                    val summary = layout?.let { active ->
                        ScriptRows.summaryLine(s.plan, active.segments)
                    }
                    // onTap seeks the preview to the tapped segment. onQuote replaces the whole
                    // draft with the quoted text wrapped in corner brackets, then focuses the
                    // input so an edit request can follow.
                    ScriptPane(
                        layout,
                        project.transcripts,
                        s.plan,
                        brief = project.currentVersion?.brief,
                        note = s.note,
                        summary = summary,
                        notice = notice,
                        noticeIsError = noticeIsError,
                        renderError = renderError,
                        // The segment the preview is currently on.
                        currentSegment = currentSegment,
                        onTap = { segment -> model.preview.seekToSegment(segment) },
                        onQuote = { quoted ->
                            inputText = "「$quoted」"
                            inputFocus.requestFocus()
                        },
                    )
                }
                else -> ConversationPane(
                    messages = project.messages,
                    suggestions = EditSuggestions.make(
                        project.transcripts.values.sumOf { it.duration },
                        project.transcripts.values.maxOfOrNull { it.speakers.size } ?: 0,
                    ),
                    state = s,
                    steps = steps,
                    liveText = liveText,
                    hasTranscripts = model.session.hasTranscripts,
                    batchBusy = batchBusy,
                    onApprove = { model.approve() },
                    onRetry = { model.retry() },
                    onApproveTopics = { model.approveTopics(it, onSliceApproved) },
                    onExample = { example ->
                        inputText = example
                        inputFocus.requestFocus()
                    },
                )
            }
        }
    }
}

/**
 * Case by case: AwaitingGoal, Question, TopicsReady and Ready always enable the input. Ready alone
 * uses the edit hint. Failed enables it only when transcripts exist. Any other state, for example
 * Thinking, Planning or Perceiving, disables it.
 */
fun inputMode(
    state: EditingSession.State,
    hasTranscripts: Boolean,
): InputMode = when (state) {
    // AwaitingGoal is matched by equality and Question by type, so both share the default hint and
    // stay enabled.
    EditingSession.State.AwaitingGoal, is EditingSession.State.Question ->
        InputMode(true, localized("对编导说点什么…"))
    is EditingSession.State.Failed ->
        InputMode(hasTranscripts, localized("对编导说点什么…"))
    is EditingSession.State.Ready ->
        InputMode(true, localized("想怎么改？"))
    is EditingSession.State.TopicsReady ->
        InputMode(true, localized("对编导说点什么…"))
    else -> InputMode(false, localized("对编导说点什么…"))
}

/**
 * Renders the begin-mode content as one lazy list in this order: an optional suggestion card,
 * every message including system ones, and at most one card chosen by the state. It also scrolls
 * to the last item whenever the item count changes.
 */
@Composable
private fun ConversationPane(
    messages: List<ChatMessage>,
    suggestions: List<EditSuggestion>,
    state: EditingSession.State,
    steps: List<DirectorStep>,
    liveText: String,
    hasTranscripts: Boolean,
    batchBusy: Boolean,
    onApprove: () -> Unit,
    onRetry: () -> Unit,
    onApproveTopics: (List<Topic>) -> Unit,
    onExample: (String) -> Unit,
) {
    // The list state is remembered so scroll position survives recomposition; it also keys the
    // auto-scroll effect below.
    val listState = rememberLazyListState()
    // Non-system messages decide whether the suggestion card still shows.
    val rows = messages.filter { it.role != ChatRole.SYSTEM }

    // One scrolling surface for the whole pane: suggestions, messages and
    // the gate cards are all list items.
    LazyColumn(
        Modifier.fillMaxSize(),
        listState,
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // rows is only used for this emptiness test. Since system messages are filtered out, a
        // list holding only system messages still shows suggestions, but only while awaiting a
        // goal.
        if (rows.isEmpty() && state == EditingSession.State.AwaitingGoal) {
            item { SuggestionCard(suggestions, onExample) }
        }
        // Every message is rendered, system ones included, keyed by id so items keep identity as
        // the list grows. Duplicate ids within one list make LazyColumn throw.
        items(messages, key = { it.id }) { message ->
            MessageBubble(message)
        }
        // The state adds at most one extra list item; states not matched here add nothing after
        // the messages.
        when (val gate = state) {
            is EditingSession.State.BriefReady -> item {
                // The brief card and its approve button share one item, so they scroll and appear
                // together.
                BriefCard(gate.brief, gate.note, expandedInitially = true)
                Button(
                    onClick = onApprove,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Ink.ink,
                        contentColor = Ink.paper,
                    ),
                ) { EditorScreenComposables.buttonCutNow(this) }
            }
            is EditingSession.State.TopicsReady -> item {
                TopicsCard(
                    gate.topics,
                    gate.note,
                    busyNote = batchBusy.let {
                        // busyNote is non-null only while a topic batch is in flight, which lets
                        // TopicsCard show the wait message.
                        if (it) {
                            localized("上一批切片还在剪，剪完再来")
                        } else {
                            null
                        }
                    },
                    onApproveTopics,
                )
            }
            EditingSession.State.Thinking -> item {
                // Thinking and Planning differ only in their heading; both show the running steps
                // and the live streamed text.
                WorkingView(localized("编导在想…"), steps, liveText)
            }
            EditingSession.State.Planning -> item {
                WorkingView(localized("剪辑师在剪…"), steps, liveText)
            }
            is EditingSession.State.Failed -> item {
                // Retry appears only when nothing was transcribed. inputMode enables the input for
                // Failed only when transcripts exist, so the user gets one of the two.
                Text(gate.message, fontSize = 15.sp, color = Ink.redPen, fontFamily = scriptFont)
                if (!hasTranscripts) {
                    // Retry is offered only when nothing was transcribed.
                    TextButton(onClick = onRetry) {
                        EditorScreenComposables.textButtonRetry(this)
                    }
                }
            }
            else -> Unit
        }
    }
    // Follow the newest item as the list grows.
    LaunchedEffect(listState) {
        // snapshotFlow emits whenever totalItemsCount changes, up or down, including when an item
        // is removed. Each emission scrolls to the last index, so 5 items scroll to index 4, and
        // an empty list is skipped.
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .collect { total ->
                if (total > 0) listState.animateScrollToItem(total - 1)
            }
    }
}
