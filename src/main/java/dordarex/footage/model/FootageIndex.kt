package dordarex.footage.model

import dordarex.protocol.Transcript
import kotlinx.serialization.Serializable

/**
 * One footage source: its duration, optional transcript and shots.
 */
@Serializable
data class FootageIndex(
    val sourceID: String,
    val duration: Double,
    val transcript: Transcript? = null,
    val shots: List<Shot> = emptyList()
) {
    /**
     * False when the transcript or its words are null, or when the words are empty.
     */
    val hasSpeech: Boolean get() = transcript?.words?.isNotEmpty() == true
}
