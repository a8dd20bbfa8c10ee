package dordarex.android.render

/**
 * One ramp as the compositor sees it: when it starts, how long it runs, and
 * which way.
 *
 * Times are microseconds, measured from the start of the segment the ramp
 * belongs to (see [dordarex.protocol.CompositionLayout.rampRanges]).
 */
data class Fade(
    val positionUs: Long,
    val durationUs: Long,
    val fadeIn: Boolean,
)
