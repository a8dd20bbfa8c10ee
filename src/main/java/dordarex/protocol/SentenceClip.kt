/*
 * Holds a serializable sentence range from one source, with exclusions, a purpose and caption
 * fixes.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; exclude and captionFixes go through
 * their own list serializers.
 */
@Serializable
data class SentenceClip(
    val sourceID: String,
    val startSentence: Int,
    val endSentence: Int,
    @Serializable(with = LooseStringListSerializer::class)
    val exclude: List<String> = emptyList(),
    val purpose: String = "",
    @Serializable(with = LooseCaptionFixListSerializer::class)
    val captionFixes: List<CaptionFix> = emptyList(),
)
