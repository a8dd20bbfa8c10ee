package dordarex.protocol

/**
 * Places the edit list on the export timeline: where each segment starts and ends, and which
 * time range of its source each segment plays.
 *
 * The segments never carry a cross-fade: the transform ramps at every joint instead
 * (see [rampRanges]).
 */
internal object CompositionLayout {
    /** The shared timebase, in ticks per second. */
    const val timescale = 600

    // Ramp lengths: the first segment's in-ramp, the last segment's out-ramp, and every other
    // joint.
    const val filmFadeInSeconds = 0.25
    const val filmFadeOutSeconds = 0.5
    const val fadeSeconds = 0.05

    /**
     * Lays the render units end to end after the title card, each as long as its resolved
     * source range. The card only takes time when there is at least one clip. Throws
     * [MissingTranscriptException] when a clip's source has no transcript.
     */
    fun place(plan: EditPlan, transcripts: Map<String, Transcript>): Layout {
        val clips = ClipResolver.renderUnits(plan.clips, transcripts)
        // No card time when there is no title card, its duration is zero or negative, or there are
        // no clips. A 2.0 s card with clips starts the first segment at 2.0.
        val cardDuration =
            (plan.titleCard?.durationSeconds ?: 0.0).takeIf { it > 0 && clips.isNotEmpty() } ?: 0.0

        var cursor = cardDuration
        val segments = mutableListOf<PlacedSegment>()
        val ranges = mutableListOf<ResolvedRange>()
        clips.forEachIndexed { index, clip ->
            val transcript = transcripts[clip.sourceID]
                ?: throw MissingTranscriptException(clip.sourceID)
            val range = ClipResolver.timeRange(
                clip, transcript,
                position = ClipResolver.Position.of(index, clips.size),
            )
            // Segments abut: each starts where the previous one ends. With a 2.0 s card and ranges
            // of 3.0 s and 1.5 s, the segments are [2.0, 5.0] and [5.0, 6.5].
            val end = cursor + range.duration
            segments.add(PlacedSegment(index, clip, cursor, end))
            ranges.add(range)
            cursor = end
        }
        return Layout(segments, ranges, cardDuration)
    }

    /**
     * The transform ramps of each segment, one at its start and one at its end, in export
     * seconds. A ramp that would start before the previous one ends is left out.
     */
    fun rampRanges(segments: List<PlacedSegment>): List<RampRange> {
        val ranges = mutableListOf<RampRange>()
        var lastEnd = 0L  // keeps ranges monotonic
        for (i in segments.indices) {
            val start = ticks(segments[i].start)
            val end = ticks(segments[i].end)
            val duration = end - start
            // A zero-length segment gets no ramps and leaves lastEnd as it was.
            if (duration <= 0) continue
            // Each ramp takes at most a quarter of the segment.
            val fadeIn = if (i == 0) ticks(filmFadeInSeconds) else ticks(fadeSeconds)
            val fadeOut =
                if (i == segments.size - 1) ticks(filmFadeOutSeconds) else ticks(fadeSeconds)
            // At 600 ticks a second, fadeSeconds is 30 ticks, the in-ramp 150 and the out-ramp
            // 300. A 0.4 s first segment is 240 ticks, so its quarter is 60 and its in-ramp is 60
            // ticks (0.1 s).
            val inSpan = minOf(fadeIn, duration / 4)
            val outSpan = minOf(fadeOut, duration / 4)
            // Segments shorter than 4 ticks have a zero quarter, so they get no ramps.
            if (inSpan <= 0 || outSpan <= 0) continue
            val inEnd = start + inSpan
            val outStart = end - outSpan
            // A ramp that starts before lastEnd is dropped whole, not trimmed. The out-ramp is
            // checked against the lastEnd this in-ramp just set.
            if (start >= lastEnd) {
                ranges.add(RampRange(seconds(start), seconds(inEnd), true))
                lastEnd = inEnd
            }
            if (outStart >= lastEnd) {
                ranges.add(RampRange(seconds(outStart), seconds(end), false))
                lastEnd = end
            }
        }
        return ranges
    }

    /** Nearest tick; ties round away from zero. */
    internal fun ticks(seconds: Double): Long = roundHalfAwayFromZero(seconds * timescale).toLong()

    /** Seconds a tick count denotes on the [timescale] grid. */
    internal fun seconds(ticks: Long): Double = ticks.toDouble() / timescale
}
