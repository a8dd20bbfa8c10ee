/*
 * Serializable record of one draft line: a source ID, integer lists of shots and sentences,
 * optional overlay text and a purpose string.
 */
package dordarex.footage.model

import kotlinx.serialization.Serializable

/**
 * Every field except sourceID has a default, so decoding still succeeds when that field is absent;
 * three fields decode through custom serializers.
 */
@Serializable
data class FootageDraftLine(
    val sourceID: String,
    @Serializable(with = LooseIntListSerializer::class) val shots: List<Int> = emptyList(),
    @Serializable(with = LooseIntListSerializer::class) val sentences: List<Int> = emptyList(),
    @Serializable(with = LooseTextSerializer::class) val overlayText: String? = null,
    val purpose: String = ""
)
