/*
 * Snapshot of the overlays at one moment; key leaves out alpha, so frames that differ only in fade
 * opacity share a key.
 */
package dordarex.android.render

/**
 * 某一刻画面上要叠的东西
 */
data class OverlayFrame(
    val titleVisible: Boolean,
    /** 当前显示的字幕下标，没有字幕时为 null */
    val cueIndex: Int?,
    /** 0...1：字幕的不透明度 */
    val alpha: Float,
) {
    val isEmpty: Boolean get() = !titleVisible && cueIndex == null

    val key: Pair<Boolean, Int?> get() = titleVisible to cueIndex

    companion object {
        val EMPTY = OverlayFrame(false, null, 0f)
    }
}
