/*
 * Turns a Footage timeline into script rows and one-line summaries. build walks the timeline
 * segments in order and emits one row per placed range. Speech rows get their sentence from
 * speechText, while shot rows get a label from shotLabel and a thumbnail file resolved under
 * workDirectory. draftLine and summaryLine are separate formatters that build takes no part in,
 * and the object keeps no state between calls.
 */
package dordarex.android.script

import dordarex.footage.model.FootageDraftLine
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.FootagePlan
import dordarex.footage.model.SegmentKind
import dordarex.footage.render.TimelineSegment
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.clock
import dordarex.protocol.localized
import dordarex.protocol.roundHalfAwayFromZero
import java.io.File

/** 把 Footage 时间线整理成脚本行和摘要文本。 */
object FootageScriptRows {
    fun build(
        segments: List<TimelineSegment>,
        plan: FootagePlan,
        indexes: Map<String, FootageIndex>,
        workDirectory: String,
    ): List<FootageScriptRow> {
        val rows = mutableListOf<FootageScriptRow>()
        for ((position, segment) in segments.withIndex()) {
            val range = segment.range
            val planSegment = plan.segments.getOrNull(range.segmentIndex)
            // A header appears only when the segment index differs from the previous timeline
            // entry. For example, indexes 0, 0, 1, 0 give header, null, header, header, so
            // returning to an earlier segment repeats its title.
            val header = if (position > 0 && segments[position - 1].range.segmentIndex == range.segmentIndex) {
                null
            } else {
                // When the plan has no segment at this index, the purpose part is an empty string.
                localized(
                    "第 %d 段 · %s",
                    range.segmentIndex + 1,
                    planSegment?.purpose ?: "",
                )
            }
            val index = indexes[range.sourceID]
            when (range.kind) {
                PlacedRange.Kind.SPEECH -> {
                    val text = speechText(range, index)
                    rows += FootageScriptRow(
                        position = position,
                        segmentIndex = range.segmentIndex,
                        header = header,
                        kind = PlacedRange.Kind.SPEECH,
                        text = text,
                        overlayText = null,
                        thumbnail = null,
                        quote = text,
                    )
                }
                PlacedRange.Kind.SHOT -> {
                    val kind = (planSegment?.kind as? SegmentKind.Shots)
                    // Uses the lower end of the shot span, so start 5 and end 3 pick frame 3. A
                    // plan segment that is not Shots leaves both the frame and the thumbnail null.
                    val frameIndex = kind?.let { minOf(it.start, it.end) }
                    // 缩略图位于 workDirectory/<sourceID 中 "/" 换成 "_">/<imagePath>
                    val thumbnail = frameIndex?.let {
                        // A missing index, or a frame number past the shots list, gives no
                        // thumbnail.
                        index?.shots?.getOrNull(it)?.let { frame ->
                            File(File(workDirectory, range.sourceID.replace("/", "_")), frame.imagePath)
                        }
                    }
                    val label = shotLabel(kind, range.duration)
                    rows += FootageScriptRow(
                        position = position,
                        segmentIndex = range.segmentIndex,
                        header = header,
                        kind = PlacedRange.Kind.SHOT,
                        text = label,
                        overlayText = range.overlayText?.takeIf { it.isNotEmpty() },
                        thumbnail = thumbnail,
                        quote = localized("第 %d 段", range.segmentIndex + 1),
                    )
                }
            }
        }
        return rows
    }

    fun speechText(range: PlacedRange, index: FootageIndex?): String {
        val clip = range.clip ?: return ""
        val transcript = index?.transcript
        // The clip's word span must lie inside the transcript and must not be reversed. A null
        // clip, a missing transcript or a failed check all yield an empty string.
        if (transcript != null && clip.startWordIndex >= 0 && clip.endWordIndex < transcript.words.size &&
            clip.startWordIndex <= clip.endWordIndex
        ) {
            // subList excludes its end, hence the +1. Start 2 and end 4 take words 2, 3 and 4.
            val clipWords = transcript.words.subList(clip.startWordIndex, clip.endWordIndex + 1)
            return TranscriptFormatter.sentenceText(clipWords, transcript.locale)
        }
        return ""
    }

    fun shotLabel(shots: SegmentKind.Shots?, seconds: Double): String {
        // Start 3 with end 1 gives "⟦1–3⟧", equal ends give "⟦3⟧", and no Shots gives an empty
        // frame part.
        val frames = if (shots == null) {
            ""
        } else if (shots.start == shots.end) {
            "⟦${shots.start}⟧"
        } else {
            "⟦${minOf(shots.start, shots.end)}–${maxOf(shots.start, shots.end)}⟧"
        }
        // Seconds are rounded half away from zero, so 5.5 becomes 6 and 2.4 becomes 2.
        return localized("镜头 %s · %d 秒", frames, roundHalfAwayFromZero(seconds).toInt())
    }

    /** 草稿行的单行摘要：来源、镜头、句子、叠加文字和用途。 */
    fun draftLine(line: FootageDraftLine): String {
        // For source a, shots [1, 2], sentences [4], no overlay and purpose p, the result is "a
        // ⟦1,2⟧⟨4⟩ · p". Empty lists add nothing.
        var text = "${line.sourceID} "
        if (line.shots.isNotEmpty()) text += "⟦${line.shots.joinToString(",")}⟧"
        if (line.sentences.isNotEmpty()) text += "⟨${line.sentences.joinToString(",")}⟩"
        line.overlayText?.let { text += " 「$it」" }
        text += " · ${line.purpose}"
        return text
    }

    /**
     * When the plan has no music, the last part shows the localized "无" instead of the music mood.
     */
    fun summaryLine(plan: FootagePlan, total: Double): String = listOf(
        localized("成片 %s", clock(total)),
        localized("%d 段", plan.segments.size),
        localized("字幕 %s", ScriptRows.captionStyleName(plan.captionStyleID)),
        localized("配乐 %s", if (plan.music == null) localized("无") else plan.musicMood),
    ).joinToString(" · ")
}
