/*
 * Renders a footage brief as a bordered card whose header row toggles it between collapsed and
 * expanded. The expanded flag is saveable state seeded from expandedInitially, and a tap anywhere
 * on the header flips it. The note shows whenever it has text, whatever the toggle state. The
 * brief's fields appear only when expanded, each passed through Field, which drops blank values.
 * List fields are flattened into newline-joined text first.
 */
package dordarex.android.ui

import dordarex.android.script.FootageScriptRows
import dordarex.android.script.ScriptRows
import dordarex.footage.model.FootageBrief
import dordarex.protocol.clock
import dordarex.protocol.localized
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Collapsible footage plan: the editor's headline plus, when expanded, the structured brief.
 */
@Composable
fun FootageBriefCard(brief: FootageBrief, note: String, expandedInitially: Boolean) {
    // rememberSaveable keeps the toggle across recomposition and activity recreation, so
    // expandedInitially is only read the first time and later changes to it are ignored.
    val expanded = rememberSaveable { mutableStateOf(expandedInitially) }
    // The first padding makes a margin outside the border and the second insets the content inside
    // it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .border(1.dp, Ink.rule, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The click is on the whole row, so tapping the title toggles the card just like tapping
        // the toggle label.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded.value = !expanded.value },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                localized("编导的方案"),
                color = Ink.redPen,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                if (expanded.value) localized("收起") else localized("展开"),
                color = Ink.inkMuted,
                fontSize = 13.sp,
            )
        }
        if (note.isNotBlank()) {
            Text(note, color = Ink.ink, fontSize = 15.sp, fontFamily = scriptFont, lineHeight = 22.sp)
        }
        if (expanded.value) {
            Field(localized("核心"), brief.coreMessage)
            Field(localized("受众"), brief.audience)
            if (brief.structure.isNotEmpty()) {
                Field(
                    localized("结构"),
                    brief.structure.mapIndexed { index, item -> "${index + 1}. $item" }.joinToString("\n"),
                )
            }
            if (brief.scriptDraft.isNotEmpty()) {
                Field(
                    localized("草案"),
                    brief.scriptDraft.joinToString("\n") { FootageScriptRows.draftLine(it) },
                )
            }
            Field(localized("时长"), localized("约 %s", clock(brief.targetDurationSeconds.toDouble())))
            Field(
                localized("字幕 / 标题 / 配乐"),
                "${ScriptRows.captionStyleName(brief.captionStyle)} / ${brief.title.ifEmpty { localized("无") }} / ${brief.musicMood.ifEmpty { localized("无") }}",
            )
            if (brief.visualNotes.isNotBlank()) {
                Field(localized("画面"), brief.visualNotes)
            }
        }
    }
}

@Composable
private fun Field(label: String, value: String) {
    // A blank value hides its label too, so an empty coreMessage or audience leaves no gap in the
    // card.
    if (value.isBlank()) return
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth()) {
        Text(label, color = Ink.inkMuted, fontSize = 12.sp)
        Text(value, color = Ink.ink, fontSize = 14.sp, fontFamily = scriptFont, lineHeight = 20.sp)
    }
}
