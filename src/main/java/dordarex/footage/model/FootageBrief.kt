/*
 * Holds one kotlinx-serializable brief in which every field has a default, so it decodes from
 * input that omits fields.
 */
package dordarex.footage.model

import dordarex.protocol.LooseStringListSerializer
import kotlinx.serialization.Serializable

/**
 * Omitted keys fall back to sixty seconds, caption style "none", and empty text and lists; only
 * structure goes through LooseStringListSerializer.
 */
@Serializable
data class FootageBrief(
    val audience: String = "",
    val coreMessage: String = "",
    @Serializable(with = LooseStringListSerializer::class)
    val structure: List<String> = emptyList(),
    val scriptDraft: List<FootageDraftLine> = emptyList(),
    val targetDurationSeconds: Int = 60,
    val captionStyle: String = "none",
    val title: String = "",
    val musicMood: String = "",
    val visualNotes: String = "",
)
