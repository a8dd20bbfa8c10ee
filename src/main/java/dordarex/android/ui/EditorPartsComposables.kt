/*
 * Holds RowScope lambdas for button content: two show a Text whose string comes from localized,
 * and emptyScope renders nothing.
 */
package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object EditorPartsComposables {
    /**
     * Uses a fixed Color.White rather than Ink.ink.
     */
    val textButtonRetry: @Composable (RowScope.() -> Unit) = { Text(localized("\u91cd\u8bd5"), color = Color.White) }
    val emptyScope: @Composable (RowScope.() -> Unit) = {}
    /**
     * No color argument, so Text's default color applies.
     */
    val buttonSend: @Composable (RowScope.() -> Unit) = { Text(localized("\u53d1\u9001")) }
}
