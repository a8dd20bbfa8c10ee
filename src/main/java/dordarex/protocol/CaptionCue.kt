package dordarex.protocol

/** A timed caption cue. */
data class CaptionCue(val start: Double, val end: Double, val text: String)
