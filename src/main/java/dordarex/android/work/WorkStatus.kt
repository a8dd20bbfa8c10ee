package dordarex.android.work

/**
 * **定义**：作品卡片上展示的状态：一行标题加一段文本。
 */
data class WorkStatus(
    val title: String,
    val text: String,
)
