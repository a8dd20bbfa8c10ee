package dordarex.android.ui

// Default content type for conversation items: none.
object FootageConversationNoKey : Function1<Any?, Nothing?> {
    /**
     * Returning null gives every item the same, unspecified content type.
     */
    override fun invoke(it: Any?): Nothing? =     null
}
