package dordarex.protocol

import kotlinx.serialization.Serializable

/** A caption text replacement. */
@Serializable
data class CaptionFix(val wrong: String, val right: String)
