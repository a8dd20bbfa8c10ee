package dordarex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One entry of a [LabeledDropdown]: the value it stands for (null is a value too) and its text. */
data class DropdownOption(val id: String?, val label: String)

/**
 * A small label over the selected entry's text; a tap opens the list. A [selected] value that
 * matches no option shows [missingLabel].
 */
@Composable
fun LabeledDropdown(
    label: String,
    options: List<DropdownOption>,
    selected: String?,
    missingLabel: String? = null,
    onSelect: (String?) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    val current = options.firstOrNull { it.id == selected }?.label ?: missingLabel ?: ""
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(label, color = Ink.inkMuted, fontSize = 13.sp)
        Box {
            TextButton(onClick = { expanded = true }) { Text(current, color = Ink.ink, fontSize = 16.sp) }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(option.label) },
                        onClick = { expanded = false; onSelect(option.id) },
                    )
                }
            }
        }
    }
}
