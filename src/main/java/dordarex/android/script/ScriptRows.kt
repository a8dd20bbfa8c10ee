/*
 * Turns a Layout's placed segments and their source transcripts into display rows for a script
 * view, without changing the plan or layout. build walks the segments in order and carries the
 * previous segment and its plan sentence tags. From these it marks a change of source, a clip
 * moved earlier in its source, or a gap of skipped words, and it decides when a new section header
 * starts. trailingOmission reports the words left after the final segment. Both use omission,
 * which drops gaps that are blank, punctuation-only or shorter than 0.3 seconds, and the remaining
 * functions format durations and a footer line.
 */
package dordarex.android.script

import dordarex.protocol.EditPlan
import dordarex.protocol.Layout
import dordarex.protocol.PlacedSegment
import dordarex.protocol.Transcript
import dordarex.protocol.TranscriptFormatter
import dordarex.protocol.clock
import dordarex.protocol.localized
import dordarex.protocol.roundHalfAwayFromZero
import kotlin.math.max

/**
 * 由 EditPlan + Layout + transcripts 派生 Vlog 脚本视图。
 * 语义：不改 EditPlan / Layout，只影响展示（省略段、段落标题、角色、说话人）。
 */
object ScriptRows {
    /**
     * seconds runs from the first dropped word's start to the last dropped word's end, and text is
     * those dropped words as sentence text.
     */
    data class Omission(val seconds: Double, val text: String)

    /**
     * 视觉省略段的展示规则：
     * - 对比 **编辑词索引**：上一段结束词 … 本段开始词之间，是剧本里未成片的词 → 一行省略
     *   （换文件不算省略；在源内前移不算省略）
     */
    fun build(
        layout: Layout,
        transcripts: Map<String, Transcript>,
        plan: EditPlan = EditPlan(emptyList()),
    ): List<ScriptRow> {
        val rows = mutableListOf<ScriptRow>()
        /**
         * prev is updated only for segments whose transcript was found, so a segment skipped by
         * the continue below is never compared against.
         */
        var prev: PlacedSegment? = null
        var prevTags: List<Int> = emptyList()
        for ((index, seg) in layout.segments.withIndex()) {
            val transcript = transcripts[seg.clip.sourceID] ?: continue
            // endWordIndex is inclusive, hence the +1 on the exclusive subList bound.
            val words = transcript.words.subList(seg.clip.startWordIndex,
                                                 seg.clip.endWordIndex + 1)
            val text = TranscriptFormatter.captionText(words, seg.clip.captionFixes, transcript.locale)
            val speaker = if (transcript.hasMultipleSpeakers) TranscriptFormatter.speaker(words) else null

            var note: String? = null
            var omitted: Omission? = null
            val prevSeg = prev
            if (prevSeg != null) {
                when {
                    prevSeg.clip.sourceID != seg.clip.sourceID -> {
                        note = localized("┈┈ 换到另一段素材 ┈┈")
                    }
                    // A clip starting before the previous clip's start word in the same source was
                    // moved forward, so it gets a note rather than an omission.
                    seg.clip.startWordIndex < prevSeg.clip.startWordIndex -> {
                        note = localized("⤴ 这句从后面提到了这里")
                    }
                    else -> {
                        // Example: the previous clip ends at word 10 and this one starts at 15, so
                        // words 11..14 are checked; starting at 11 gives 11 > 10 and no note.
                        val firstDropped = prevSeg.clip.endWordIndex + 1
                        val lastDropped = seg.clip.startWordIndex - 1
                        omitted = omission(transcript, firstDropped, lastDropped)
                        note = omitted?.let { localized("┈┈ 省略了 %s ┈┈", spokenDuration(it.seconds)) }
                    }
                }
            } else {
                // 首段之前：从第 0 个词到首段开始词之前
                val lastDropped = seg.clip.startWordIndex - 1
                // A first segment starting at word 0 gives lastDropped -1, so omission returns
                // null and no note is shown.
                omitted = omission(transcript, 0, lastDropped)
                note = omitted?.let { localized("┈┈ 省略了 %s ┈┈", spokenDuration(it.seconds)) }
            }

            val tags = plan.sentenceSegmentIndices(seg.clip)
            // A header appears only when tags are non-empty and differ from the previous row's, so
            // consecutive rows in the same sections share one header.
            val header: String? = if (tags.isNotEmpty() && tags != prevTags)
                EditPlan.segmentLabel(tags) else null
            rows.add(
                ScriptRow(
                    segmentIndex = index,
                    text = text,
                    purpose = seg.clip.purpose,
                    marker = note,
                    segmentLabel = header,
                    speaker = speaker,
                    omission = omitted,
                )
            )
            prev = seg
            // An untagged row resets prevTags to empty, so the same tags after it print their
            // header again.
            prevTags = tags
        }
        return rows
    }

    fun trailingOmission(
        layout: Layout,
        transcripts: Map<String, Transcript>,
    ): Omission? {
        val last = layout.segments.lastOrNull() ?: return null
        val transcript = transcripts[last.clip.sourceID] ?: return null
        // The tail counts as omitted only if the last segment reaches the furthest end word of any
        // segment from its source. Otherwise the tail was already used earlier.
        val maxEnd = layout.segments.filter { it.clip.sourceID == last.clip.sourceID }.maxOf { it.clip.endWordIndex }
        // Example: source A segments end at words 40 and then 20; the last ends at 20 < 40, so the
        // tail was already shown and null is returned.
        if (last.clip.endWordIndex < maxEnd) return null
        val from = last.clip.endWordIndex + 1
        val to = transcript.words.size - 1
        return omission(transcript, from, to)
    }

    /** 构造省略段：过滤掉纯空白/标点；时长按词边界 [first.start, last.end]，不足 0.3 秒则过滤 */
    private fun omission(transcript: Transcript, from: Int, to: Int): Omission? {
        // Empty or out-of-range spans return null instead of reaching subList.
        if (from > to || from < 0 || to >= transcript.words.size) return null
        val words = transcript.words.subList(from, to + 1)
        val text = TranscriptFormatter.sentenceText(words, transcript.locale)
        val visible = text.any { !it.isWhitespace() && !isPunctuation(it) }
        if (!visible) return null
        // max keeps the duration from going negative when word timestamps are out of order.
        val seconds = max(0.0, words.last().end - words.first().start)
        if (seconds < 0.3) return null
        return Omission(seconds = seconds, text = text)
    }

    /**
     * Only punctuation categories count here; symbols such as currency or math signs make a gap
     * visible.
     */
    private fun isPunctuation(c: Char): Boolean = when (Character.getType(c).toByte()) {
        Character.CONNECTOR_PUNCTUATION,
        Character.DASH_PUNCTUATION,
        Character.START_PUNCTUATION,
        Character.END_PUNCTUATION,
        Character.INITIAL_QUOTE_PUNCTUATION,
        Character.FINAL_QUOTE_PUNCTUATION,
        Character.OTHER_PUNCTUATION,
        -> true
        else -> false
    }

    /** 给用户读/听的时长：四舍五入到整秒（"59 秒""1 分 20 秒"） */
    fun spokenDuration(seconds: Double): String {
        // Example: 79.5 rounds to 80, giving "1 分 20 秒"; 59.5 rounds to 60 and takes the minutes
        // branch.
        val whole = seconds.roundHalfAwayFromZero().toInt()
        return if (whole >= 60) {
            localized("%d 分 %d 秒", whole / 60, whole % 60)
        } else {
            localized("%d 秒", whole)
        }
    }

    /** 脚本底栏总结行：「成片 0:32 · 7 段 · 字幕 不加 · 配乐 夜店快闪」 */
    fun summaryLine(plan: EditPlan, segments: List<PlacedSegment>): String {
        // The output length is the end of the last segment, or 0 when there are no segments.
        val finalDuration = segments.lastOrNull()?.end ?: 0.0
        val mood = plan.music?.styleDescription?.trim().orEmpty()
        val parts = mutableListOf(
            localized("成片 %s", clock(finalDuration)),
            localized("%d 段", segments.size),
            localized("字幕 %s", captionStyleName(plan.captionStyleID)),
        )
        // The music part is added only when the trimmed style description is non-empty.
        if (mood.isNotEmpty()) {
            parts.add(localized("配乐 %s", mood.ifEmpty { localized("无") }))
        }
        return parts.joinToString(" · ")
    }

    /** 字幕样式 id → 中文名 */
    fun captionStyleName(id: String): String = when (id) {
        "none" -> localized("不加")
        "bold" -> localized("黄底大字")
        "bar" -> localized("黑底条")
        "clean" -> localized("干净白字")
        else -> id
    }
}
