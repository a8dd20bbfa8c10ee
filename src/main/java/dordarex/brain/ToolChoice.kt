/*
 * A closed set of policies, so a when over ToolChoice can be exhaustive.
 */
package dordarex.brain

/**
 * 工具选择策略：
 *  - Auto：不约束
 *  - Required(name)：指定该工具
 */
sealed class ToolChoice {
    data object Auto : ToolChoice()
    data class Required(val name: String) : ToolChoice()
}
