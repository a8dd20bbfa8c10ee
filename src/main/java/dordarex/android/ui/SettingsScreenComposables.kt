/*
 * Holds a fixed set of composable lambdas, each emitting one Text with a string from localized, so
 * the settings screen can pass ready-made content into Compose slots. The lambdas read no state
 * and have no parameters. Most set a color from Ink, and the rest rely on Text's default color.
 */
package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared, state-free composable lambdas used by the settings screen.
internal object SettingsScreenComposables {
    val modelLabel: @Composable () -> Unit = {
        Text(text = localized("模型"))
    }

    /**
     * The RowScope receiver lets these lambdas fill slots whose content runs inside a Row, such as
     * button content, while the plain () -> Unit lambdas fit label or text slots.
     */
    val doneButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("完成"), color = Ink.ink)
    }

    val replayGuideButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("再看一遍引导"), color = Ink.ink)
    }

    val helpButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("使用帮助"), color = Ink.ink)
    }

    val modelAccountHelp: @Composable RowScope.() -> Unit = {
        Text(text = localized("模型账号怎么申请"), color = Ink.ink)
    }

    /**
     * The second argument is passed to localized together with a key containing %s.
     */
    val contactUs: @Composable RowScope.() -> Unit = {
        Text(text = localized("联系我们 %s", "support@mail.example"), color = Ink.ink)
    }

    val exportLogButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("导出模型日志"), color = Ink.ink)
    }

    /**
     * Ink.redPen is used here and by deleteButton and clearButton, while both cancel lambdas set
     * no color.
     */
    val clearLogButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("清空模型日志"), color = Ink.redPen)
    }

    val deleteButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("删除"), color = Ink.redPen)
    }

    val cancelDialogButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("取消"))
    }

    val deleteAccountText: @Composable () -> Unit = {
        Text(text = localized("删除这个账户？"))
    }

    val clearButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("清空"), color = Ink.redPen)
    }

    val cancelClearButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("取消"))
    }

    val clearLogConfirmText: @Composable () -> Unit = {
        Text(text = localized("清空模型日志？"))
    }

    val clearLogWarningText: @Composable () -> Unit = {
        Text(text = localized("之前所有请求和回复的原文都会删掉。"))
    }

    val addAccountButton: @Composable RowScope.() -> Unit = {
        Text(text = localized("添加账户"))
    }

    val modelNameLabel: @Composable () -> Unit = {
        Text(text = localized("模型名"))
    }
}
