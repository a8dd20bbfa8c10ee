/*
 * Pairs a clip and its index with a start and end time.
 */
package dordarex.protocol

data class PlacedSegment(
    val clipIndex: Int,
    val clip: Clip,
    val start: Double,
    val end: Double,
)
