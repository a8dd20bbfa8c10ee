package dordarex.android.ui

import dordarex.android.session.FootageViewModel
import androidx.compose.runtime.DisposableEffectResult

// Pauses the preview player while FootageScreen is unmounted.
class FootagePreviewDisposer(private val vm: FootageViewModel) : DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or restarts; pauses without releasing the
        // player.
        this.vm.preview.player.pause()
    }
}
