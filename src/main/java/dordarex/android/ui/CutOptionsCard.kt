/*
 * Renders a diagnosis's cut options as a bordered card of numbered, tappable entries, with a hint
 * line below the card. Data flows one way: the card reads diagnosis.options and reports a tap back
 * through onPick with the chosen CutOption. The composable keeps no state of its own.
 */
package dordarex.android.ui

import dordarex.footage.model.CutOption
import dordarex.footage.model.FootageDiagnosis
import dordarex.protocol.clock
import dordarex.protocol.localized
import androidx.compose.foundation.background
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Numbered cut options rendered as tappable entries. */
@Composable
fun CutOptionsCard(diagnosis: FootageDiagnosis, onPick: (CutOption) -> Unit) {
    // The outer column pads the whole block horizontally and keeps the card 8dp from the trailing
    // hint.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(
            Modifier.fillMaxWidth()
                .border(1.dp, Ink.rule, RoundedCornerShape(8.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header count comes from options.size, so an empty list still shows a header,
            // with 0, but no entries.
            Text(
                localized("编导看完素材，给你 %d 种剪法", diagnosis.options.size),
                color = Ink.redPen, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            )
            // The index i is zero-based and entries are labelled from 1, so the third option shows
            // as "3.". Because clickable comes before padding, the whole padded entry area
            // responds to taps.
            diagnosis.options.forEachIndexed { i, option ->
                Column(
                    Modifier.fillMaxWidth()
                        .background(Ink.paperDeep, RoundedCornerShape(6.dp))
                        .clickable { onPick(option) }
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        // weight(1f) gives the title the remaining row width so it can wrap while
                        // the duration label stays at the right edge.
                        Text(
                            "${i + 1}. ${option.title}",
                            modifier = Modifier.weight(1f),
                            color = Ink.ink, fontSize = 16.sp,
                            fontFamily = scriptFont, lineHeight = 22.sp,
                        )
                        // targetDurationSeconds is converted to Double for clock, and the result
                        // fills the localized approximate-duration label.
                        Text(
                            localized("约 %s", clock(option.targetDurationSeconds.toDouble())),
                            modifier = Modifier.padding(start = 8.dp),
                            color = Ink.inkMuted, fontSize = 13.sp,
                        )
                    }
                    Text(
                        option.pitch,
                        color = Ink.inkMuted, fontSize = 13.sp, lineHeight = 18.sp,
                    )
                    // Each detail part is null when its source is empty (isNotEmpty, so a
                    // whitespace-only musicMood still shows).
                    val motion = option.usesSources.takeIf { it.isNotEmpty() }
                        ?.let { localized("用 %s", it.joinToString("、")) }
                    val audio = option.musicMood.takeIf { it.isNotEmpty() }
                        ?.let { localized("配乐 %s", it) }
                    // listOfNotNull drops missing parts: both present gives "sources · music", one
                    // present gives that part alone, and none present skips the line entirely.
                    val detail = listOfNotNull(motion, audio)
                    if (detail.isNotEmpty()) {
                        Text(
                            detail.joinToString(" · "),
                            color = Ink.inkMuted, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
        // The hint sits outside the bordered card and shows however many options there are.
        Text(
            localized("不想要这几种？直接在下面说你想怎么剪。"),
            color = Ink.inkMuted, fontSize = 13.sp,
        )
    }
}
