package dordarex.android.ui

// Creates the indexed list keys expected by LazyColumn.
class FootageConversationItemKey(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    /**
     * Keys come from the item, not its index; out-of-range indexes throw.
     */
    override fun invoke(it: Int): Any =     key(items[it])
}
