package dordarex.android.ui

import dordarex.android.player.PreviewPlayer

// Routes timeline selection to the preview player.
private class FootageSeekToSegment(private val player: PreviewPlayer) : Function1<Int, Unit> {
    override fun invoke(it: Int) {
        // The timeline's index is passed through unchanged, without a range check here.
        player.seekToSegment(it)
    }
}
