package dordarex.android.ui

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

// Scrolls the conversation to its last item for each emitted item count.
private class FootageScrollToLatest<T>(private val listState: LazyListState) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val count = (value as Number).toInt()
        // An empty list has no last index; a count of 3 scrolls to index 2.
        if (count > 0) {
            listState.animateScrollToItem(count - 1)
        }
    }
}
