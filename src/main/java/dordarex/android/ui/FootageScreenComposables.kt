/*
 * Holds the same four label lambdas as EditorScreenComposables under other names, with identical
 * string literals and colors, each a RowScope body that shows one Text.
 */
package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object FootageScreenComposables {
    val backButtonLabel: @Composable (RowScope.() -> Unit) = { Text(localized("\u8fd4\u56de"), color = Ink.ink) }
    val revertLabel: @Composable (RowScope.() -> Unit) = { Text(localized("\u4e0a\u4e00\u7248"), color = Ink.ink) }
    /**
     * No explicit color, so Text's default color applies instead of Ink.ink.
     */
    val approveLabel: @Composable (RowScope.() -> Unit) = { Text(localized("\u5c31\u8fd9\u4e48\u526a")) }
    val retryLabel: @Composable (RowScope.() -> Unit) = { Text(localized("\u91cd\u8bd5"), color = Ink.ink) }
}
