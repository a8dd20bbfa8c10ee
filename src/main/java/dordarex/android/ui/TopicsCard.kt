/*
 * Renders a bordered card of proposed topics, each with a checkbox and an expandable brief, and
 * passes the still-checked topics to onApprove. Selection is stored as a set of excluded indices,
 * so every topic starts selected. Both the excluded and expanded sets are remembered with topics
 * as the key, so they reset to empty whenever a different list arrives. The approve button stays
 * disabled while busyNote is non-null or nothing is checked.
 */
package dordarex.android.ui

import dordarex.brain.Topic
import dordarex.protocol.Project
import dordarex.protocol.localized
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TopicsCard(
    topics: List<Topic>,
    note: String,
    busyNote: String?,
    onApprove: (List<Topic>) -> Unit,
) {
    // 被取消勾选的选题下标；空集 = 全选。
    var excluded by remember(topics) { mutableStateOf(setOf<Int>()) }
    // 已展开查看 brief 的选题下标。
    var expanded by remember(topics) { mutableStateOf(setOf<Int>()) }

    // Keeps the original order. For example, with four topics and excluded = {1, 3}, approved
    // holds topics 0 and 2.
    val approved = topics.filterIndexed { i, _ -> i !in excluded }
    // A non-null busyNote blocks approval even when topics are selected, so onApprove cannot fire
    // during that state.
    val canApprove = approved.isNotEmpty() && busyNote == null

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .border(1.dp, Ink.rule, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            localized("编导的选题（%d 条）", topics.size),
            color = Ink.redPen,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        if (note.isNotBlank()) {
            Text(note, color = Ink.ink, fontSize = 15.sp, fontFamily = scriptFont, lineHeight = 22.sp)
        }

        // All per-topic state is tied to the list position i, not to the topic itself.
        topics.forEachIndexed { i, topic ->
            val off = i in excluded
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Checking removes i from excluded and unchecking adds it. Because excluded is
                    // a set, repeated events for the same index change nothing further.
                    Checkbox(
                        checked = !off,
                        onCheckedChange = { checked -> excluded = if (checked) excluded - i else excluded + i },
                        colors = CheckboxDefaults.colors(checkedColor = Ink.redPen),
                    )
                    // Only this text column toggles expansion. The weight(1f) lets it take the
                    // space left between the checkbox and the label.
                    Column(
                        modifier = Modifier.weight(1f).clickable {
                            expanded = if (i in expanded) expanded - i else expanded + i
                        },
                    ) {
                        // The number shown is i + 1, so the first topic appears as 1.
                        Text(
                            "${i + 1}. ${Project.sliceTitle(topic.brief)}",
                            color = if (off) Ink.inkMuted else Ink.ink,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                        if (topic.note.isNotBlank()) {
                            Text(topic.note, color = Ink.inkMuted, fontSize = 13.sp)
                        }
                        Text(
                            localized("约 %d 秒", topic.brief.targetDurationSeconds),
                            color = Ink.inkMuted, fontSize = 13.sp,
                        )
                    }
                    // This label has no click handler of its own. It only shows whether the topic
                    // is currently expanded.
                    Text(
                        localized(if (i in expanded) "收起" else "展开"),
                        modifier = Modifier.padding(start = 8.dp, top = 12.dp),
                        color = Ink.inkMuted,
                        fontSize = 13.sp,
                    )
                }
                if (i in expanded) {
                    // The full brief appears beneath the row, outside the clickable column.
                    BriefCard(topic.brief, topic.note, true)
                }
            }
        }

        // The busy message sits directly above the button its presence disables.
        if (busyNote != null) {
            Text(busyNote, color = Ink.redPen, fontSize = 13.sp)
        }
        // The click sends the approved list computed during the current composition.
        Button(
            onClick = { onApprove(approved) },
            enabled = canApprove,
            colors = ButtonDefaults.buttonColors(
                containerColor = Ink.ink, contentColor = Ink.paper,
                disabledContainerColor = Ink.inkMuted, disabledContentColor = Ink.paper,
            ),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(localized("就这么剪（%d 条）", approved.size))
        }
    }
}
