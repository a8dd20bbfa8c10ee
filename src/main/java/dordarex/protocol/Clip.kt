package dordarex.protocol

import kotlinx.serialization.Serializable

/// Represents a specific clip to be rendered, based on word indices from the transcript.
@Serializable
data class Clip(
    val sourceID: String,
    val startWordIndex: Int,
    val endWordIndex: Int,
    val purpose: String,
    val captionFixes: List<WordFix> = emptyList(),
    /// For sentence-based clips: the index of this clip within its source sentence.
    val sentenceClipIndex: Int? = null
)
