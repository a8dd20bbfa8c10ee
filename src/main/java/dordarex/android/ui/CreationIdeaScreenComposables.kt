/*
 * Holds three composable RowScope lambdas for button content, each showing one Text whose string
 * comes from localized, kept as vals so callers reuse one instance.
 */
package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CreationIdeaScreenComposables {
    val textButtonBack: @Composable (RowScope.() -> Unit) = { Text(localized("\u8fd4\u56de"), color = Ink.ink) }
    val outlinedButtonCancel: @Composable (RowScope.() -> Unit) = { Text(localized("\u53d6\u6d88"), color = Ink.ink) }
    /**
     * Passes no color, so this Text keeps its default color instead of Ink.ink.
     */
    val buttonSaveIdea: @Composable (RowScope.() -> Unit) = { Text(localized("\u4fdd\u5b58\u60f3\u6cd5")) }
}
