package dordarex.footage.render

import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.CompositionLayout
import dordarex.protocol.roundHalfAwayFromZero

/**
 * BGM volume automation. Two stages:
 *
 * 1. [steps]: walk the timeline; every time the material flips between a
 *    speech segment and a shot segment the volume changes to [speechVolume]
 *    or [shotVolume].
 * 2. [ramps]: wrap those steps with a [rampSeconds] linear ramp at every
 *    transition and an [edgeFadeSeconds] fade at the very start and end, so every
 *    gain change is an interpolated ramp, never an instantaneous jump.
 *
 * All timing math is done in integer ticks of 1/600 s, then projected to seconds.
 */
object MusicAutomation {

    const val speechVolume = 0.15f
    const val shotVolume = 0.6f
    const val edgeFadeSeconds = 1.0
    const val rampSeconds = 0.5

    /** A target level starting at [time] (output seconds). */
    data class Step(val time: Double, val volume: Float)

    /** A linear gain ramp from [from] to [to] over [start]..[end] output seconds. */
    data class Ramp(val start: Double, val end: Double, val from: Float, val to: Float)

    /**
     * Volume steps, one at the start of every speech / shot segment; a step is
     * dropped where it would leave the level unchanged, so the result is each
     * speech↔shot flip. The first step is the volume the track starts at.
     */
    fun steps(segments: List<TimelineSegment>): List<Step> {
        val result = mutableListOf<Step>()
        for (segment in segments) {
            val volume = if (segment.range.kind == PlacedRange.Kind.SPEECH) speechVolume else shotVolume
            if (result.lastOrNull()?.volume == volume) continue
            result += Step(segment.start, volume)
        }
        return result
    }

    /**
     * Wrap [steps] with [rampSeconds] ramps at every transition plus an
     * [edgeFadeSeconds] fade at the very start and end. The edge fades are capped
     * at half the timeline, a ramp never starts before the previous one ends and
     * is cut short where it would run into the fade-out; ramps left without room
     * are skipped.
     */
    fun ramps(steps: List<Step>, total: Double): List<Ramp> {
        val first = steps.firstOrNull() ?: return emptyList()
        val endTick = ticks(total)
        if (endTick <= 0) return emptyList()
        // Capping at half the timeline keeps the fade-in and fade-out from overlapping. A 1.5 s
        // timeline is 900 ticks, so the edge becomes 450 ticks (0.75 s) instead of 600.
        val edge = minOf(ticks(edgeFadeSeconds), endTick / 2)
        val mid = ticks(rampSeconds)

        val result = mutableListOf<Ramp>()
        // Edge fade-in.
        var frontier = 0L
        if (edge > 0) {
            result += Ramp(0.0, seconds(edge), from = 0f, to = first.volume)
            frontier = edge
        }
        var last = first.volume
        val tailStart = endTick - edge
        for (step in steps.drop(1)) {
            // Clamping to the frontier keeps ramps from overlapping. A step at 0.2 s after a 1 s
            // fade-in starts ramping at 1.0 s.
            val rampStart = maxOf(ticks(step.time), frontier)
            // Cut short so the ramp ends by the fade-out. With tailStart at 5400 and rampStart at
            // 5200, it lasts 200 ticks, not 300.
            val duration = minOf(mid, tailStart - rampStart)
            // A skipped step leaves last unchanged, so later ramps and the fade-out start from the
            // level actually reached.
            if (duration <= 0) continue
            frontier = rampStart + duration
            result += Ramp(seconds(rampStart), seconds(frontier), last, step.volume)
            last = step.volume
        }
        // Edge fade-out.
        if (edge > 0 && tailStart >= frontier) {
            result += Ramp(seconds(tailStart), seconds(endTick), last, to = 0f)
        }
        return result
    }

    /**
     * Sample the composed volume at [seconds] by taking the ramp that
     * started most recently at or before it and linearly interpolating.
     */
    fun volumeAt(ramps: List<Ramp>, seconds: Double): Float {
        // Ramps are appended in start order; before the first one, or with none, the level is
        // silence.
        val ramp = ramps.lastOrNull { it.start <= seconds } ?: return 0f
        if (seconds >= ramp.end) return ramp.to
        val span = ramp.end - ramp.start
        // A zero-length ramp jumps straight to its target instead of dividing by zero.
        if (span <= 0) return ramp.to
        val fraction = ((seconds - ramp.start) / span).coerceIn(0.0, 1.0)
        return ramp.from + (ramp.to - ramp.from) * fraction.toFloat()
    }

    /**
     * Whole ticks keep boundary comparisons exact; 0.5 s becomes 300 ticks.
     */
    private fun ticks(seconds: Double): Long = roundHalfAwayFromZero(seconds * CompositionLayout.timescale).toLong()
    private fun seconds(ticks: Long): Double = ticks.toDouble() / CompositionLayout.timescale
}
