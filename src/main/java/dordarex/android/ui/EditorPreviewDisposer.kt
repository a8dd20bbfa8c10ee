package dordarex.android.ui

import dordarex.android.session.SessionViewModel
import androidx.compose.runtime.DisposableEffectResult

// Pauses the preview player while EditorScreen is unmounted.
class EditorPreviewDisposer(private val vm: SessionViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or restarts; pauses without releasing the
        // player.
        this.vm.preview.player.pause()
    }
}
