/*
 * Renders a bordered card that lists edit suggestions under a localized heading, each shown as a
 * muted title above a pill-shaped, tappable instruction. The card holds no state of its own. A tap
 * only hands that suggestion's instruction text to onPick, so whatever follows is up to the
 * caller.
 */
package dordarex.android.ui

import dordarex.protocol.EditSuggestion
import dordarex.protocol.localized
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Plain-language edit suggestions; tapping one passes its instruction to [onPick]. */
@Composable
fun SuggestionCard(suggestions: List<EditSuggestion>, onPick: (String) -> Unit) {
    // The border is applied before the padding, so the 12dp inset sits inside the rounded outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Ink.rule, RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The heading goes through localized and uses scriptFont, unlike the suggestion rows below
        // it.
        Text(
            text = localized("听完了。可以这样剪："),
            color = Ink.ink,
            fontSize = 16.sp,
            fontFamily = scriptFont,
            lineHeight = 24.sp,
        )
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // Rows follow the list order. An empty list leaves only the heading and an empty
            // column.
            for (s in suggestions) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = s.title,
                        color = Ink.inkMuted,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                    // The border and clip come before clickable, so the ripple and tap area follow
                    // the circle. Padding comes last, so the inner space is part of the tappable
                    // pill. The callback receives the instruction, never the title.
                    Text(
                        text = s.instruction,
                        color = Ink.ink,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .border(1.dp, Ink.rule, CircleShape)
                            .clip(CircleShape)
                            .clickable { onPick(s.instruction) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}
