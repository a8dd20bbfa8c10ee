/*
 * Shows the progress of the app's shared slice batch, one row per item, and lets the user open
 * items that have finished. The screen reads graph.activeBatch as state; when a batch is present
 * it also collects that batch's items and isRunning flows, and when it is null it shows an ended
 * notice instead of the list. Each row is keyed by projectID, uses statusText for its label, and
 * is clickable only once the item is finished. The screen stays on for as long as this composable
 * is shown.
 */
package dordarex.android.ui

import dordarex.android.DordarexApp
import dordarex.protocol.localized
import dordarex.session.SliceBatch
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/** 切片队列频道：读共享 SliceBatch，逐条显示状态。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SliceBatchScreen(onOpen: (String) -> Unit, onBack: () -> Unit) {
    val graph = DordarexApp.graph(LocalContext.current)
    val batch by graph.activeBatch.collectAsStateWithLifecycle()
    // With no batch, a one-value flow stands in so collection still has a source; the list is not
    // drawn in that case because the Scaffold content returns early.
    val items by (batch?.items ?: kotlinx.coroutines.flow.flowOf(emptyList<SliceBatch.Item>()))
        .collectAsStateWithLifecycle(emptyList())
    val running by (batch?.isRunning ?: kotlinx.coroutines.flow.flowOf(false))
        .collectAsStateWithLifecycle(false)
    // 停留在此页面期间保持屏幕常亮。
    val view = androidx.compose.ui.platform.LocalView.current
    // Keyed on the view, so if the hosting view changes, the old view's flag is cleared in
    // onDispose before the new one is set.
    androidx.compose.runtime.DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        localized("《%s》切片", batch?.parentName ?: ""),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text(localized("返回"), color = Ink.ink) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Ink.paper,
                    titleContentColor = Ink.ink,
                ),
            )
        },
        containerColor = Ink.paper,
    ) { padding ->
        if (batch == null) {
            Text(localized("这一批已经结束了"),
                Modifier.padding(padding).padding(20.dp), color = Ink.inkMuted)
            // This returns only from the Scaffold content lambda, so the top bar still shows with
            // its back button while the list is skipped.
            return@Scaffold
        }
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 24.dp),
        ) {
            item {
                // Counts items whose isFinished is true against the total; for example, 3 finished
                // out of 5 items gives "3/5 已处理".
                Text(
                    localized("%d/%d 已处理", items.count(SliceBatch.Item::isFinished), items.size),
                    Modifier.padding(16.dp), color = Ink.redPen,
                    fontSize = 15.sp, fontWeight = FontWeight.Bold,
                )
            }
            // Keying by projectID keeps each row's identity while statuses change; Compose's lazy
            // lists reject duplicate keys, so project IDs must be unique within a batch.
            itemsIndexed(items, key = { _, it -> it.projectID }) { i, item ->
                Column(
                    Modifier.fillMaxWidth()
                        .clickable(enabled = item.isFinished) {
                            // The click only navigates if the project can be loaded; if load
                            // returns null, the tap does nothing.
                            if (graph.projects.load(item.projectID) != null) onOpen(item.projectID)
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The index is zero-based, so the first row is numbered "1.".
                    Text("${i + 1}. ${item.title}", color = Ink.ink, fontSize = 18.sp, fontFamily = scriptFont)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Only a Cutting item gets the small spinner, followed by a spacer that
                        // separates it from the text.
                        if (item.status is SliceBatch.Status.Cutting) {
                            CircularProgressIndicator(
                                Modifier.size(14.dp), color = Ink.ink, strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        // Failed items are drawn in the red pen colour so their error message
                        // stands out; every other status uses the muted ink.
                        Text(
                            statusText(item.status),
                            color = if (item.status is SliceBatch.Status.Failed) Ink.redPen else Ink.inkMuted,
                            fontSize = 13.sp,
                        )
                    }
                }
                HorizontalDivider(color = Ink.rule)
            }
            // The return button appears only after the batch stops running; while it runs, the top
            // bar's back button is the only way out.
            if (!running) {
                item {
                    Button(
                        onClick = onBack,
                        Modifier.fillMaxWidth().padding(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Ink.ink, contentColor = Ink.paper,
                        ),
                    ) { Text(localized("回到项目列表")) }
                }
            }
        }
    }
}

/**
 * Maps each status to its localized label; for Failed, the item's message is appended after the
 * "失败：" prefix.
 */
fun statusText(status: SliceBatch.Status): String = when (status) {
    SliceBatch.Status.Queued -> localized("排队")
    SliceBatch.Status.Cutting -> localized("剪辑中…")
    SliceBatch.Status.Done -> localized("完成 · 点开可以改稿导出")
    is SliceBatch.Status.Failed -> localized("失败：") + status.message
}
