/*
 * Turns a per-item contentType function into an index lookup; an out-of-range index throws from
 * items.
 */
package dordarex.android.ui

// 按下标取出列表项，再交给 contentType 计算。
class ProjectListContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
