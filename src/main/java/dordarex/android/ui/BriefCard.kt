/*
 * Draws a bordered card for a Brief, with a tappable header that flips a saved expanded flag. The
 * note shows whenever it is non-blank, and the brief's labelled rows show only while the card is
 * expanded. Every labelled row goes through the private Field helper, which draws nothing when its
 * value is blank, so sparse briefs produce shorter cards.
 */
package dordarex.android.ui

import dordarex.android.script.ScriptRows
import dordarex.protocol.Brief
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Card for an editing plan — compact at rest, expandable in full by tapping the header.
 */
@Composable
fun BriefCard(brief: Brief, note: String, expandedInitially: Boolean) {
    // rememberSaveable keeps the flag through recomposition and saved-state restore, and
    // expandedInitially is read only when no saved value exists.
    var expanded by rememberSaveable { mutableStateOf(expandedInitially) }
    // The padding before border sets the space outside the outline and the padding after it sets
    // the space inside, so reordering these moves the border.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .border(1.dp, Ink.rule, RoundedCornerShape(8.dp))
                .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The whole header row takes the tap, not only the toggle label on its right.
        Row(
            modifier = Modifier.fillMaxWidth().clickable { expanded = !expanded },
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
                localized(if (expanded) "收起" else "展开"),
                color = Ink.inkMuted,
                fontSize = 13.sp,
            )
        }

        // The note sits outside the expanded check, so it shows in both states.
        if (note.isNotBlank()) {
            Text(note, color = Ink.ink, fontSize = 15.sp, fontFamily = scriptFont, lineHeight = 22.sp)
        }

        if (expanded) {
            Field(localized("给谁看"), brief.audience)
            Field(localized("一句话"), brief.coreMessage)
            Field(localized("开头"), brief.hook)
            // Structure steps are joined in list order, and an empty list gives an empty string
            // that Field then hides.
            Field(localized("结构"), brief.structure.joinToString(" → "))
            Field(localized("时长"), localized("约 %d 秒", brief.targetDurationSeconds))
            if (brief.visualNotes.isNotBlank()) Field(localized("画面"), brief.visualNotes)
            // The style value "none" gets its own fixed label, and any other value is named
            // through ScriptRows.captionStyleName.
            Field(
                localized("字幕"),
                if (brief.captionStyle == "none") localized("不加（原片已有）")
                else ScriptRows.captionStyleName(brief.captionStyle),
            )
            if (brief.title.isNotBlank()) Field(localized("标题"), brief.title)
            // Dropped items are joined into one row rather than one row each.
            if (brief.drop.isNotEmpty()) Field(localized("放弃"), brief.drop.joinToString("；"))
        }
    }
}

@Composable
private fun Field(label: String, value: String) {
    // Returning before the Row means the label is hidden along with the blank value.
    if (value.isBlank()) return
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, color = Ink.inkMuted, fontSize = 13.sp, modifier = Modifier.padding(end = 12.dp))
        Text(value, color = Ink.ink, fontSize = 14.sp, fontFamily = scriptFont, lineHeight = 20.sp)
    }
}
