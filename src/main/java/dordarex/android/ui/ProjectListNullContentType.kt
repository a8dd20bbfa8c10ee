/*
 * Has no state, so one instance can be shared by any number of lists.
 */
package dordarex.android.ui

/**
 * 列表项的默认 contentType：对任何项都返回 null。
 */
class ProjectListNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
