package dordarex.android.perception

/** One speaker turn, in seconds; [speaker] is "A", "B", … in order of first appearance. */
data class SpeakerSegment(val start: Double, val end: Double, val speaker: String)
