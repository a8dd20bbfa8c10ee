package dordarex.protocol

import kotlinx.serialization.Serializable

/** Word-level transcript of the *source* clip. */
@Serializable
data class Transcript(
    val sourceID: String,
    val locale: String,
    val duration: Double,
    val words: List<WordToken>,
    val pauses: List<Pause>,
    val keyframes: List<Keyframe>,
    /** True when the clip carries hard-coded captions. */
    val burnedInCaptions: Boolean = false,
    /** True when the caption area of the clip is bright. */
    val brightCaptionArea: Boolean = false,
) {
    /**
     * Returns the first pause whose afterWordIndex matches, so a later duplicate for the same word
     * is ignored; null when no pause follows that word. This is a linear scan per call.
     */
    fun pauseAfter(wordIndex: Int): Pause? = pauses.firstOrNull { it.afterWordIndex == wordIndex }

    /** Distinct speaker labels in first-appearance order (empty when no word has a speaker). */
    val speakers: List<String>
        get() = words.mapNotNull { it.speaker }.distinct()

    /** True when the transcript carries ≥2 speaker labels. */
    val hasMultipleSpeakers: Boolean get() = speakers.size > 1
}
