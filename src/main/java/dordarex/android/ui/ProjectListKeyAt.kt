/*
 * Turns a per-item key function into a lookup by list index.
 */
package dordarex.android.ui

// 按下标取出列表项，再交给 key 计算。
class ProjectListKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
