package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Stateless button labels that capture nothing, so each instance is reused on every recomposition.
 */
internal object `ComposableSingletons$SliceBatchScreenKt` {
  internal val `lambda$480486201`: @Composable RowScope.() -> Unit = {
          Text(text = "返回".localized(), color = Ink.ink)
        }

  internal val `lambda$-1539114873`: @Composable RowScope.() -> Unit = {
          Text(text = "回到项目列表".localized())
        }
}
