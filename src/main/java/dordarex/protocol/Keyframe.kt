package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * A sampled frame and the time it was taken at.
 */
@Serializable
public data class Keyframe(
    val time: Double,
    val imagePath: String,
)
