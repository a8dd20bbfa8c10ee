/*
 * Marks a start-to-end integer range as counting either sentences or shots.
 */
package dordarex.footage.model

sealed class SegmentKind {
    data class Sentences(val start: Int, val end: Int) : SegmentKind()
    data class Shots(val start: Int, val end: Int) : SegmentKind()
}
