/*
 * Turns the view model's clearError into a () -> Unit callback object.
 */
package dordarex.android.ui

import dordarex.android.session.ProjectListViewModel

// 清除项目列表的错误提示。
internal class ProjectListClearError(
    private val viewModel: ProjectListViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
