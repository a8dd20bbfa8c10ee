/*
 * Holds one composable lambda, a small muted caption for a lazy list item, in an object so that
 * callers get the same instance on every recomposition.
 */
package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Stable lambdas for FootageScriptPane. */
internal object FootageScriptPaneSingletons {
    /**
     * LazyItemScope is the receiver, so this can only be emitted as an item of a lazy list.
     */
    val longPressHint: @Composable LazyItemScope.() -> Unit = {
        Text(
                text = localized("长按一句话可以引用它"),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
                color = Ink.inkMuted,
                fontSize = 12.sp
        )
    }
}
