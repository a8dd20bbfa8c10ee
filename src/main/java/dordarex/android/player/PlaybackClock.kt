package dordarex.android.player

/**
 * Where the composed timeline is, given where the concatenating player is.
 */
object PlaybackClock {

    /**
     * @param mediaItemIndex the concatenating player's current slot: `[card?] clip*`.
     * @param titleOffset 1 while the card leads the composition, 0 once it does not.
     */
    fun segmentIndex(mediaItemIndex: Int, titleOffset: Int): Int =
        mediaItemIndex - titleOffset

    /**
     * The current position on the composed timeline.
     *
     * While the card is up the position is the player's own. On a clip's slot the
     * position is added to that clip's `compositionStart`; `getOrNull` refuses to invent
     * a position for an item the playlist does not hold.
     */
    fun compositionTime(
        index: Int,
        positionMs: Long,
        items: List<ClipItem>,
        titleOffset: Int,
    ): Double {
        // A negative player position counts as 0; 2500 ms becomes 2.5 s.
        val position = positionMs.coerceAtLeast(0) / 1000.0
        val segment = index - titleOffset
        // A slot before the first clip is the card, whose own position is already the composed
        // time.
        if (segment < 0) return position
        // With the card leading, slot 3 is item 2; at compositionStart 10.0 and 2.5 s in, this
        // gives 12.5.
        return items.getOrNull(segment)?.let { it.compositionStart + position } ?: position
    }
}
