/*
 * Declares the serializable brief record: required audience, message, hook, structure and
 * duration, plus optional keep/drop lists, style settings and a draft script.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

/**
 * When decoding, only the first five properties must be present; absent later ones take their
 * defaults, such as captionStyle "clean".
 */
@Serializable
data class Brief(
    val audience: String,
    val coreMessage: String,
    val hook: String,
    val structure: List<String>,
    val targetDurationSeconds: Int,
    val keep: List<String> = emptyList(),
    val drop: List<String> = emptyList(),
    val tone: String = "",
    val musicMood: String = "",
    val visualNotes: String = "",
    val scriptDraft: List<BriefLine> = emptyList(),
    val captionStyle: String = "clean",
    val title: String = "",
)
