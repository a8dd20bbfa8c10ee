/*
 * Holds a serializable footage plan; every field has a default, so decoding input that lacks any
 * key still succeeds.
 */
package dordarex.footage.model

import dordarex.protocol.MusicSpec
import kotlinx.serialization.Serializable

/**
 * The music field is read and written through LooseMusicSpecSerializer instead of MusicSpec's own
 * serializer, and stays null when absent.
 */
@Serializable
data class FootagePlan(
    val segments: List<FootageSegment> = emptyList(),
    val captionStyleID: String = "none",
    val musicMood: String = "",
    val title: String = "",
    val targetDurationSeconds: Int = 60,
    @Serializable(with = LooseMusicSpecSerializer::class)
    val music: MusicSpec? = null
)
