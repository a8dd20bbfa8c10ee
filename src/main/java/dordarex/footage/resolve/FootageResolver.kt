/*
 * Turns a footage plan into an ordered list of timed ranges plus warning strings, without throwing
 * on bad input. A first pass walks the plan's segments and expands each into intermediate Expanded
 * entries. A shot segment yields one entry spanning its first shot's start to its last shot's end,
 * while a sentence segment goes through SentenceClipResolver.resolveLenient and
 * ClipResolver.renderUnits and may yield several. A second pass turns each entry into a
 * PlacedRange, timing speech entries with ClipResolver.timeRange and their slot among all entries,
 * so the whole expansion must finish before any speech range is timed.
 */
package dordarex.footage.resolve

import dordarex.footage.model.FootageIndex
import dordarex.footage.model.FootagePlan
import dordarex.footage.model.SegmentKind
import dordarex.protocol.Clip
import dordarex.protocol.ClipResolver
import dordarex.protocol.SentenceClip
import dordarex.protocol.SentenceClipResolver

/**
 * 把计划里的各段化成连续的时间段。
 *
 * 镜头段按镜头序号取 ``Shot`` 的起止秒；句子段交给 ``SentenceClipResolver``
 * 和 ``ClipResolver`` 解析成时间范围。
 *
 * 失败不抛：坏段一律带理由跳过并报告。
 */
object FootageResolver {

    /** 句子段解析器给警告贴的前缀（只解析一段，所以总是第 1 段）。 */
    const val innerSegmentLabel = "第 1 段："

    fun resolve(
        plan: FootagePlan,
        indexes: Map<String, FootageIndex>,
    ): Pair<List<PlacedRange>, List<String>> {
        // Warnings collect in plan order, each carrying the 1-based segment tag so the caller can
        // point back at the plan.
        val warnings = mutableListOf<String>()
        val expanded = mutableListOf<Expanded>()

        plan.segments.forEachIndexed { position, segment ->
            val tag = "第 ${position + 1} 段"
            // A missing source skips the segment before its kind is checked, so a segment with no
            // kind and an unknown source gets only the source warning.
            val source = indexes[segment.sourceID]
            if (source == null) {
                warnings += "$tag：源「${segment.sourceID}」不存在，已跳过"
                return@forEachIndexed
            }

            when (val kind = segment.kind) {
                null -> warnings += "$tag：既没写镜头也没写句子，已跳过"

                is SegmentKind.Shots -> {
                    if (source.shots.isEmpty()) {
                        warnings += "$tag：源没有镜头，已跳过"
                        return@forEachIndexed
                    }
                    var start = kind.start
                    var end = kind.end
                    // Reversed indices are swapped rather than rejected, so start 4 and end 1
                    // become 1..4 with a warning.
                    if (start > end) {
                        warnings += "$tag：镜头序号 ⟦${kind.start}⟧–⟦${kind.end}⟧ 顺序颠倒，已交换"
                        val swap = start; start = end; end = swap
                    }
                    val last = source.shots.size - 1
                    // Clamping runs after the swap, so start ≤ end still holds: with 5 shots, 2..7
                    // becomes 2..4, and -3..-1 collapses to the single shot 0.
                    if (start < 0 || end > last) {
                        warnings += "$tag：镜头序号越界（有效 0–$last），已收回范围"
                        start = start.coerceIn(0, last)
                        end = end.coerceIn(0, last)
                    }
                    val shots = source.shots
                    expanded += Expanded(
                        segmentIndex = position,
                        kind = PlacedRange.Kind.SHOT,
                        sourceID = segment.sourceID,
                        clip = null,
                        shotStart = shots[start].start,
                        shotEnd = shots[end].end,
                        overlay = segment.overlayText,
                    )
                }

                is SegmentKind.Sentences -> {
                    val sourceTranscript = source.transcript
                    // Both a transcript and the hasSpeech flag are required, and if either is
                    // missing the segment is skipped.
                    if (sourceTranscript == null || !source.hasSpeech) {
                        warnings += "$tag：源没有旁白，不能按句选，已跳过"
                        return@forEachIndexed
                    }
                    val clip = SentenceClip(
                        sourceID = segment.sourceID,
                        startSentence = kind.start,
                        endSentence = kind.end,
                        exclude = segment.exclude,
                        purpose = segment.purpose,
                    )
                    // The resolver sees a one-entry plan and a one-source map, which is why its
                    // warnings carry the inner first-segment prefix that is stripped below.
                    val transcripts = mapOf(segment.sourceID to sourceTranscript)
                    val (clips, skipped) = SentenceClipResolver.resolveLenient(
                        listOf(clip), transcripts,
                    )
                    warnings += skipped.map { "$tag：${stripInnerSegmentLabel(it)}" }
                    // Speech entries keep zero shot times and no overlay, because their real times
                    // are computed in the second pass.
                    for (unit in ClipResolver.renderUnits(clips, transcripts)) {
                        expanded += Expanded(
                            segmentIndex = position,
                            kind = PlacedRange.Kind.SPEECH,
                            sourceID = segment.sourceID,
                            clip = unit,
                            shotStart = 0.0,
                            shotEnd = 0.0,
                            overlay = null,
                        )
                    }
                }
            }
        }

        val placed = mutableListOf<PlacedRange>()
        // slot is the entry's index across all expanded entries, not the plan position, so a
        // segment that expanded into several units occupies several slots.
        expanded.forEachIndexed { slot, item ->
            when (item.kind) {
                PlacedRange.Kind.SHOT ->
                    placed += PlacedRange(
                        segmentIndex = item.segmentIndex,
                        sourceID = item.sourceID,
                        start = item.shotStart,
                        end = item.shotEnd,
                        kind = PlacedRange.Kind.SHOT,
                        overlayText = item.overlay,
                    )

                PlacedRange.Kind.SPEECH -> {
                    // Each SPEECH entry was built with a clip from a source that had a transcript,
                    // so these returns act only as guards, and an entry they catch is dropped
                    // without a warning.
                    val unit = item.clip ?: return@forEachIndexed
                    val source = indexes[item.sourceID] ?: return@forEachIndexed
                    val transcript = source.transcript ?: return@forEachIndexed
                    val range = ClipResolver.timeRange(
                        unit, transcript, position = ClipResolver.Position.of(slot, expanded.size),
                    )
                    placed += PlacedRange(
                        segmentIndex = item.segmentIndex,
                        sourceID = item.sourceID,
                        start = range.start,
                        end = range.end,
                        kind = PlacedRange.Kind.SPEECH,
                        clip = unit,
                    )
                }
            }
        }

        // Ranges keep plan order, and segmentIndex lets several ranges be traced back to one
        // segment.
        return placed to warnings
    }

    /** 去掉句子段解析器贴的 "第 1 段：" 前缀，换成外层的段号。 */
    fun stripInnerSegmentLabel(warning: String): String =
        if (warning.startsWith(innerSegmentLabel)) warning.removePrefix(innerSegmentLabel) else warning

    /** 各段时长之和，负时长按 0 算。 */
    fun total(ranges: List<PlacedRange>): Double =
        ranges.sumOf { it.duration.coerceAtLeast(0.0) }

    /** 所有源的总时长。 */
    fun availableSeconds(indexes: Map<String, FootageIndex>): Double =
        indexes.values.sumOf { it.duration }

    /**
     * Intermediate entry bridging the two passes, where the shot fields matter only for SHOT and
     * clip only for SPEECH.
     */
    private class Expanded(
        val segmentIndex: Int,
        val kind: PlacedRange.Kind,
        val sourceID: String,
        val clip: Clip?,
        val shotStart: Double,
        val shotEnd: Double,
        val overlay: String?,
    )
}
