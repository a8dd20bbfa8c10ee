package dordarex.android.session

import dordarex.protocol.Project

/**
 * 项目库列表行的扁平化渲染项：子切片行带 isChild。
 */
data class ProjectRowItem(val project: Project, val isChild: Boolean)
