package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Pause(
    val afterWordIndex: Int, // index of word before pause, -1 if at start
    val start: Double,
    val end: Double,
) {
    /**
     * Derived on each read from start and end, with no backing field.
     */
    val duration: Double get() = end - start
}
