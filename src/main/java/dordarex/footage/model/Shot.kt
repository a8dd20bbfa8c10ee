/*
 * Serializable record of one shot: its time range, image path and labels, which default to an
 * empty list.
 */
package dordarex.footage.model

import kotlinx.serialization.Serializable

@Serializable
data class Shot(
    val index: Int,
    val start: Double,
    val end: Double,
    val imagePath: String,
    val labels: List<String> = emptyList(),
) {
    /**
     * Computed on each access and left out of serialization because it has no backing field; for
     * example, start 2.5 and end 4.0 give 1.5.
     */
    val duration: Double get() = end - start
}
