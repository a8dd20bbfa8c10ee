package dordarex.android.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Clears focus when the content is tapped.
private class FootageTapClearFocus(private val focus: FocusManager) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tap lambda captures this local rather than the enclosing handler.
        val focusManager = focus
        // Suspends until the pointer input is cancelled; each recognised tap clears focus.
        detectTapGestures(onTap = { focusManager.clearFocus() })
    }
}
