/*
 * Collects the text-only composables a project list screen passes to its title, buttons and
 * dialogs. Each one is created once, when the object is initialized, so the same lambda instances
 * are reused. Slots that take RowScope fit button content, and the plain ones fit titles and
 * dialog bodies.
 */
package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** Stable `@Composable () -> Unit` / `@Composable RowScope.() -> Unit` lambdas for ProjectListScreen. */
internal object ProjectListScreenSingletons {
    val appTitle: @Composable () -> Unit = {
        Text(
                text = localized("爱剪"),
                fontWeight = FontWeight.Bold
        )
    }
    val modelButton: @Composable RowScope.() -> Unit = {
        Text(
                text = localized("模型"),
                color = Ink.ink
        )
    }
    val okButton: @Composable RowScope.() -> Unit = { Text(localized("好")) }
    /**
     * Renders nothing and fills a content slot that must be given a composable.
     */
    val emptyDialogContent: @Composable () -> Unit = {}
    val cancelButton: @Composable RowScope.() -> Unit = { Text(localized("取消")) }
    val whatToDoPrompt: @Composable () -> Unit = { Text(localized("要做什么？")) }
    val deleteButton: @Composable RowScope.() -> Unit = {
        Text(
                text = localized("删除"),
                color = Ink.redPen
        )
    }
    // Separate instance for the delete confirmation dialog.
    val cancelDeleteButton: @Composable RowScope.() -> Unit = { Text(localized("取消")) }
    val confirmDeleteText: @Composable () -> Unit = { Text(localized("删除这个项目？")) }
    /**
     * This label is larger and semibold, while the other buttons here keep the default size and
     * weight.
     */
    val startButton: @Composable RowScope.() -> Unit = {
        Text(
                text = localized("开始"),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
        )
    }
}
