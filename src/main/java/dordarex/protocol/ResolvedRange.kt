/*
 * A start-end pair whose duration is recomputed on each read, e.g. start 2.0 and end 5.5 give 3.5.
 */
package dordarex.protocol

data class ResolvedRange(val start: Double, val end: Double) {
    val duration: Double get() = end - start
}
