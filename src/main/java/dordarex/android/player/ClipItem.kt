package dordarex.android.player

/** One playable clip: a window of a source, placed at `compositionStart` on the composed
 *  timeline. */
data class ClipItem(
    val segmentIndex: Int,
    val sourceID: String,
    val startMs: Long,
    val endMs: Long,
    val compositionStart: Double = 0.0,
    /** The music level this clip asks for; null when it sets none. */
    val musicVolume: Float? = null,
)
