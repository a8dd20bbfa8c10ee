/*
 * Keeps the retry button's label as one RowScope composable in an object, so callers reuse a
 * single lambda instance across recompositions.
 */
package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Stable lambdas for ModelSection. */
internal object ModelSectionSingletons {
    val retryButton: @Composable RowScope.() -> Unit = {
        Text(
                text = localized("重试"),
                color = Ink.ink
        )
    }
}
