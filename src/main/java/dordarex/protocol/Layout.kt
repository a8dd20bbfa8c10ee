package dordarex.protocol

/**
 * Rendered placement of the segments, together with the resolved source ranges and the title card
 * duration.
 */
public data class Layout(
    val segments: List<PlacedSegment>,
    val sourceRanges: List<ResolvedRange>,
    val titleCardDuration: Double,
) {
    /**
     * With no segments, the title card's duration alone is the total.
     */
    public val totalDuration: Double get() = segments.lastOrNull()?.end ?: titleCardDuration
}
