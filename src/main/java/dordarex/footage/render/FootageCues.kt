package dordarex.footage.render

import dordarex.footage.model.FootageIndex
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionPlanner
import dordarex.protocol.Clip
import dordarex.protocol.ClipResolver
import dordarex.protocol.PlacedSegment
import dordarex.protocol.Transcript

/**
 * Turn the placed timeline into `CaptionCue`s:
 *   - speech segments -> planner captions mapped onto the timeline (skipped when
 *     the caption style is "none");
 *   - shot segments -> their one-line overlay text.
 * Videos without a transcript get no speech cues.
 */
object FootageCues {
    fun cues(
        segments: List<TimelineSegment>,
        indexes: Map<String, FootageIndex>,
        captionStyleID: String,
    ): List<CaptionCue> {
        // Only sources with a transcript are kept, so speech from other sources gets no cues.
        val transcripts = indexes.mapNotNull { (id, index) ->
            val transcript = index.transcript ?: return@mapNotNull null
            id to transcript
        }.toMap()
        val cues = mutableListOf<CaptionCue>()
        for ((position, segment) in segments.withIndex()) {
            when (segment.range.kind) {
                PlacedRange.Kind.SPEECH -> {
                    if (captionStyleID != "none") {
                        // Speech segments missing a clip or a transcript are skipped without a
                        // cue.
                        val clip = segment.range.clip ?: continue
                        val transcript = transcripts[segment.range.sourceID] ?: continue
                        cues += speech(
                            segment = segment,
                            clip = clip,
                            transcript = transcript,
                            index = position,
                            transcripts = transcripts,
                        )
                    }
                }
                // Shot segments with null or empty overlay text produce no cue.
                PlacedRange.Kind.SHOT ->
                    segment.range.overlayText?.takeIf { it.isNotEmpty() }?.let { text ->
                        cues += CaptionCue(
                            start = segment.start,
                            end = segment.end,
                            text = text,
                        )
                    }
            }
        }
        // Stable sort by start time.
        return cues.sortedBy { it.start }
    }

    /**
     * Speech captions: the clip is planned as a segment shifted by the offset
     * between the clip's resolved start and the range start, then the resulting
     * cues are shifted back and clamped to the segment; empty windows are dropped.
     */
    fun speech(
        segment: TimelineSegment,
        clip: Clip,
        transcript: Transcript,
        index: Int,
        transcripts: Map<String, Transcript>,
    ): List<CaptionCue> {
        val timeRange = ClipResolver.timeRange(
            clip, transcript, position = ClipResolver.Position.WHOLE
        )
        // A resolved start of 10.4 s in a range starting at 10.0 s gives a lead of 0.4 s.
        val lead = timeRange.start - segment.range.start
        // The probe ends lead earlier so that, once cues are shifted forward by lead, they still
        // end by segment.end.
        val probe = PlacedSegment(
            clipIndex = index,
            clip = clip,
            start = segment.start,
            end = segment.end - lead,
        )
        // The planner gets every transcript, not only this clip's.
        val raw = CaptionPlanner.cues(listOf(probe), transcripts)
        return raw.mapNotNull {
            // Cues falling outside the segment collapse to zero length here and are dropped below.
            val start = (it.start + lead).coerceIn(segment.start, segment.end)
            val end = (it.end + lead).coerceIn(segment.start, segment.end)
            if (end > start) CaptionCue(start, end, it.text) else null
        }
    }
}
