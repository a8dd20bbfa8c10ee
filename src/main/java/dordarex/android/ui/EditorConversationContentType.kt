package dordarex.android.ui

// Supplies the content type for each indexed item.
class EditorConversationContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * The content type comes from the item at that index, not the index.
     */
    override fun invoke(it: Int): Any? =     contentType(items[it])
}
