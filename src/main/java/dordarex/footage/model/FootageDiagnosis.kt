/*
 * Serializable value pairing a summary string with a list of CutOption entries.
 */
package dordarex.footage.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when summary or options is absent from input.
 */
@Serializable
data class FootageDiagnosis(
    val summary: String = "",
    val options: List<CutOption> = emptyList(),
)
