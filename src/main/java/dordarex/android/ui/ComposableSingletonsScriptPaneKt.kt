package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object `ComposableSingletons$ScriptPaneKt` {
  /**
   * Captures nothing, so one shared instance serves as this LazyItemScope item in every list that
   * adds it.
   */
  internal val `lambda$-464778222`: @Composable LazyItemScope.() -> Unit = {
          Text(
            text = "长按一句话可以引用它".localized(),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 2.dp),
            color = Ink.inkMuted,
            fontSize = 12.sp,
          )
        }
}
