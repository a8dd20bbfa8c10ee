package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$UpdateSectionKt` {
  internal val `lambda$1350504464`: @Composable RowScope.() -> Unit = {
          Text(text = "检查更新".localized(), color = Ink.ink)
        }

  internal val `lambda$1146879579`: @Composable RowScope.() -> Unit = {
          Text(text = "保存".localized(), color = Ink.ink)
        }

  internal val `lambda$-826285799`: @Composable RowScope.() -> Unit = {
          Text(text = "取消".localized())
        }

  /**
   * Takes no RowScope receiver, so it fits slots outside button rows.
   */
  internal val `lambda$-1915790476`: @Composable () -> Unit = {
          Text(text = "下载源".localized())
        }

  /**
   * Displayed verbatim, without localized(), unlike every other label in this object.
   */
  internal val `lambda$788084228`: @Composable () -> Unit = {
          Text(text = "https://…")
        }
}
