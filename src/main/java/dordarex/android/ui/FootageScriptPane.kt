/*
 * Shows the footage-mode script as one lazy list, built from the render plan's segments by
 * FootageScriptRows and remembered between recompositions. Optional items for the notice, the
 * summary, the brief card, the long-press hint and the render error come first, in that fixed
 * order, and the script rows follow. Each row is highlighted when its position equals
 * currentSegment. A tap passes the row's position to the caller, and a long press passes its quote
 * string. Shot rows draw a thumbnail that ShotThumbnail decodes off the main thread.
 */
package dordarex.android.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dordarex.android.render.FootageRenderPlan
import dordarex.android.script.FootageScriptRows
import dordarex.footage.model.FootageBrief
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.FootagePlan
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.localized
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 素材模式的脚本稿纸：纯列表形态，单击一行跳到该处、长按记下这句台词。
 */
@Composable
fun FootageScriptPane(
    render: FootageRenderPlan?,
    plan: FootagePlan,
    indexes: Map<String, FootageIndex>,
    workDirectory: String,
    brief: FootageBrief?,
    note: String,
    notice: String?,
    noticeIsError: Boolean,
    renderError: String?,
    currentSegment: Int,
    onTap: (Int) -> Unit,
    onQuote: (String) -> Unit,
) {
    // Only render, plan and indexes are keys here; workDirectory is read but is not a key, so
    // changing it alone keeps the rows already built.
    val rows = remember(render, plan, indexes) {
        // When render is null this gives an empty list, so no script rows or hint appear, only the
        // other items.
        render?.let { FootageScriptRows.build(it.segments, plan, indexes, workDirectory) }.orEmpty()
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 16.dp),
    ) {
        if (notice != null) {
            // These string keys cannot clash with the Int positions used as row keys below, so
            // list state stays attached to the right items as optional ones come and go.
            item(key = "notice") {
                Text(notice, color = if (noticeIsError) Ink.redPen else Ink.inkMuted,
                    fontFamily = scriptFont, fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
        }
        if (render != null) {
            item(key = "summary") {
                Text(FootageScriptRows.summaryLine(plan, render.total), color = Ink.inkMuted,
                    fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
            }
        }
        if (brief != null) {
            // The card starts collapsed each time this item enters composition.
            item(key = "brief") { FootageBriefCard(brief, note, expandedInitially = false) }
        }
        // The hint describes long-press, so it is shown only when there are rows to act on.
        if (rows.isNotEmpty()) {
            item(key = "hint", content = FootageScriptPaneSingletons.longPressHint)
        }
        if (renderError != null) {
            item(key = "renderError") {
                Text(localized("预览没能合成：%s", renderError), color = Ink.redPen,
                    modifier = Modifier.padding(12.dp))
            }
        }
        // LazyColumn throws on duplicate keys, so every row's position must be unique within rows.
        items(
            rows.size,
            key = { rows[it].position },
        ) { index ->
            val row = rows[index]
            // The header sits outside the clickable Column, so it is neither highlighted nor
            // tappable.
            row.header?.let {
                Text(it, color = Ink.redPen, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 2.dp))
            }
            val playing = row.position == currentSegment
            // Modifier order matters: background and combinedClickable come before padding, so the
            // highlight and the touch area cover the padded edges too.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(if (playing) Ink.highlighter else Color.Transparent)
                    .combinedClickable(
                        onClick = { onTap(row.position) },
                        onLongClick = { onQuote(row.quote) },
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            ) {
                when (row.kind) {
                    PlacedRange.Kind.SPEECH -> Text(
                        row.text,
                        color = Ink.ink,
                        fontFamily = scriptFont,
                        fontSize = 18.sp,
                        lineHeight = 28.sp,
                    )
                    PlacedRange.Kind.SHOT -> Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        ShotThumbnail(row.thumbnail)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(row.text, color = Ink.ink, fontSize = 15.sp)
                            // The overlay line appears only when the shot has overlay text.
                            row.overlayText?.let {
                                Text(localized("画面字「%s」", it),
                                    color = Ink.inkMuted, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 空镜的缩略图：懒加载、按大小解码，解不出来就留一块素底。 */
@Composable
private fun ShotThumbnail(file: File?) {
    // The state starts as null, so the plain backing shows until decoding finishes. When file
    // changes, the old bitmap stays visible until the new result is assigned.
    val bitmap = produceState<ImageBitmap?>(null, file) {
        // A null path, or a path that is not a regular file, yields null and no decode is
        // attempted.
        value = file?.takeIf { it.isFile }?.let {
            withContext(Dispatchers.IO) {
                // The size passed is 72 * 3 = 216, three times the box's 72 dp width. A null
                // result from decodeScaled leaves the box blank.
                decodeScaled(it, 72 * 3)?.asImageBitmap()
            }
        }
    }.value
    // The 72×48 dp box with its paperDeep background is drawn whether or not a bitmap exists, so
    // row height stays the same.
    Box(
        modifier = Modifier
            .size(width = 72.dp, height = 48.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(Ink.paperDeep),
    ) {
        // Crop fills the box and trims whatever does not fit its aspect ratio. The null
        // description marks the image as decorative.
        bitmap?.let { Image(bitmap = it, contentDescription = null,
            contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
    }
}
