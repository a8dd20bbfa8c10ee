package dordarex.android.ui

import dordarex.protocol.ChatMessage
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Renders the message bubble for each indexed conversation item.
class EditorConversationMessage(private val items: List<*>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a ChatMessage.
        MessageBubble(items[index] as ChatMessage)
    }
}
