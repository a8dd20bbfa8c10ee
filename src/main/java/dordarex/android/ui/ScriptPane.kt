/*
 * Renders a scrollable Compose script view with three parts: header items (notice, summary, brief
 * card, hint lines, error line), then one item per row, then an optional trailing omission.
 * ScriptPane gets its rows and trailing omission from ScriptRows and keeps a remembered set of
 * expanded keys. It hands toggle and quote callbacks to MarkerRow, which draws a centered marker
 * line and, when open, the struck-through omitted text. Rows exist only when both layout and plan
 * are non-null; otherwise the list holds just the header items.
 */
package dordarex.android.ui

import dordarex.android.script.ScriptRows
import dordarex.protocol.Brief
import dordarex.protocol.EditPlan
import dordarex.protocol.Layout
import dordarex.protocol.Transcript
import dordarex.protocol.localized

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 逐字稿视图：转写（说了什么）与计划（保留了什么、为什么）分层标注。
 *
 * 段号等于 `currentSegment` 的行高亮；点按一行调 `onTap` 传入段号，长按一行把该行原文交给 `onQuote`。
 * 被省略段可展开，展开后长按省略原文同样交给 `onQuote`。
 */
@Composable
fun ScriptPane(
    layout: Layout?,
    transcripts: Map<String, Transcript>,
    plan: EditPlan?,
    brief: Brief?,
    note: String,
    summary: String?,
    notice: String?,
    /** 为真时 notice 用 redPen 着色，否则用 inkMuted。 */
    noticeIsError: Boolean = false,
    renderError: String?,
    currentSegment: Int,
    onTap: (Int) -> Unit,
    onQuote: (String) -> Unit,
) {
    // 只随 layout / transcripts / plan 重算。
    val rows = remember(layout, transcripts, plan) {
        // Missing either layout or plan gives an empty list, which also hides the two hint lines
        // and every row item below; transcripts alone never produce rows.
        if (layout != null && plan != null) ScriptRows.build(layout, transcripts, plan) else emptyList()
    }
    // Depends only on layout and transcripts, so the trailing omission can still appear when plan
    // is null and no rows are shown.
    val trailing = remember(layout, transcripts) {
        layout?.let { ScriptRows.trailingOmission(it, transcripts) }
    }
    // 展开状态只在内存中，rows 变化时重置；-1 表示末尾省略段，其余为各行段号。
    val expanded = remember(rows) { mutableStateOf(setOf<Int>()) }

    // Items appear in the order they are declared below: notice, summary, brief, hints, error
    // line, rows, trailing omission.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        notice?.let {
            item {
                Text(
                    it,
                    fontFamily = scriptFont,
                    fontSize = 14.sp,
                    color = if (noticeIsError) Ink.redPen else Ink.inkMuted,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
        }
        summary?.let {
            item {
                Text(
                    it,
                    fontSize = 12.sp,
                    color = Ink.inkMuted,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                )
            }
        }
        brief?.let {
            item { BriefCard(it, note, expandedInitially = false) }
        }
        if (rows.isNotEmpty()) {
            item {
                Text(
                    "转写是说了什么；计划是保留了什么、为什么",
                    fontSize = 11.sp,
                    color = Ink.inkMuted,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                )
            }
            item {
                Text(
                    localized("长按一句话可以引用它"),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                    color = Ink.inkMuted,
                    fontSize = 12.sp,
                )
            }
        }
        // Shown when layout is missing or a render error exists; with a null layout and no
        // renderError, the fallback message fills the %s slot.
        if (layout == null || renderError != null) {
            item {
                Text(
                    localized("预览没能合成：%s", renderError ?: localized("缺少逐字索引")),
                    color = Ink.redPen,
                    modifier = Modifier.padding(12.dp),
                )
            }
        }
        // 以段号作 key。
        items(rows, key = { it.segmentIndex }) { row ->
            row.marker?.let { marker ->
                val omission = row.omission
                // Only drives what is drawn now; onToggle rereads expanded.value at click time, so
                // a toggle always works on the latest set rather than this captured flag.
                val open = row.segmentIndex in expanded.value
                MarkerRow(
                    marker = marker,
                    omission = omission,
                    expanded = open,
                    onToggle = {
                        expanded.value =
                            if (row.segmentIndex in expanded.value) expanded.value - row.segmentIndex
                            else expanded.value + row.segmentIndex
                    },
                    onQuote = onQuote,
                )
            }
            // Background and click handling come before padding, so the highlight and the touch
            // area cover the padded space too. If currentSegment matches no row's segmentIndex,
            // nothing is highlighted.
            val modifier =
                Modifier
                    .fillMaxWidth()
                    .background(if (row.segmentIndex == currentSegment) Ink.highlighter else Color.Transparent)
                    .combinedClickable(
                        onClick = { onTap(row.segmentIndex) },
                        onLongClick = { onQuote(row.text) },
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            // Any marker row was emitted just above within the same lazy item, so it scrolls with
            // this row and shares its segmentIndex key.
            Column(modifier) {
                // 段标签用灰色小字，正文用手稿体。
                row.segmentLabel?.let { label ->
                    Text(label, fontSize = 12.sp, color = Ink.inkMuted)
                }
                Row {
                    // The smaller speaker label uses the same 28.sp lineHeight as the text beside
                    // it, so both sit on the same baseline grid.
                    row.speaker?.let {
                        Text(
                            it,
                            // 读屏报出说话人。
                            modifier = Modifier
                                .padding(end = 8.dp)
                                .semantics {
                                    // This semantics block replaces what accessibility services
                                    // read for the label with the localized phrase built around
                                    // the speaker string.
                                    contentDescription = localized("说话人 %s", it)
                                },
                            fontSize = 13.sp,
                            lineHeight = 28.sp,
                            color = Ink.inkMuted,
                        )
                    }
                    Text(
                        row.text,
                        fontFamily = scriptFont,
                        fontSize = 18.sp,
                        lineHeight = 28.sp,
                        color = Ink.ink,
                    )
                }
                // Every row shows its plan purpose beneath the transcript line, whether or not it
                // has a segment label or speaker.
                Text(row.purpose, fontSize = 12.sp, color = Ink.inkMuted)
            }
        }
        // 末尾省略段。
        trailing?.let { omission ->
            item(key = "trailing") {
                // Reuses MarkerRow with -1 as its key in the shared expanded set. The marker text
                // is built from the omission's seconds via ScriptRows.spokenDuration. The item key
                // "trailing" is a String, so it cannot clash with the Int row keys.
                MarkerRow(
                    marker = localized("┈┈ 省略了 %s ┈┈", ScriptRows.spokenDuration(omission.seconds)),
                    omission = omission,
                    expanded = -1 in expanded.value,
                    onToggle = {
                        expanded.value =
                            if (-1 in expanded.value) expanded.value - (-1)
                            else expanded.value + (-1)
                    },
                    onQuote = onQuote,
                )
            }
        }
    }
}

/**
 * 标记行：以 ⤴ 开头的标记用 redPen，其余灰；有省略原文时点按展开或收起，
 * 展开后显示划线的省略原文，长按原文交给 `onQuote`。
 */
@Composable
private fun MarkerRow(
    marker: String,
    omission: ScriptRows.Omission?,
    expanded: Boolean,
    onToggle: () -> Unit,
    onQuote: (String) -> Unit,
) {
    // The color is chosen from the marker text alone, regardless of whether an omission is
    // attached.
    val color = if (marker.startsWith("⤴")) Ink.redPen else Ink.inkMuted
    // Without an omission, the marker gets no click handler, so there is nothing to expand.
    val markerModifier =
        Modifier
            .fillMaxWidth()
            .then(if (omission != null) Modifier.clickable(onClick = onToggle) else Modifier)
            .padding(vertical = 4.dp)
    Text(
        marker,
        fontSize = 13.sp,
        color = color,
        textAlign = TextAlign.Center,
        modifier = markerModifier,
    )
    // If expanded is true but omission is null, only the marker is drawn.
    if (expanded && omission != null) {
        // Tapping the expanded text collapses it through the same onToggle. A long press quotes
        // the omitted text, not the marker.
        Text(
            omission.text,
            fontFamily = scriptFont,
            fontSize = 15.sp,
            lineHeight = 22.sp,
            color = Ink.inkMuted,
            textDecoration = TextDecoration.LineThrough,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .combinedClickable(onClick = onToggle, onLongClick = { onQuote(omission.text) })
                    .padding(horizontal = 22.dp, vertical = 4.dp),
        )
    }
}
