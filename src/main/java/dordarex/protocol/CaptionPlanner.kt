/*
 * Turns placed timeline segments into non-overlapping, timed caption cues. For each segment whose
 * clip has a transcript, `cues` maps the clip's words onto the timeline by a fixed offset.
 * `chunks` cuts those words at sentence bounds, and `split` halves any chunk over
 * `maximumCharacters` at its best punctuation or pause boundary. Each chunk's times are then
 * clamped to the segment, stretched toward `minimumDuration`, and pushed past the previous cue.
 */
package dordarex.protocol

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Chunks transcript words into readable, timed caption cues.
 */
object CaptionPlanner {
    const val maximumCharacters = 16
    const val minimumDuration = 0.6

    fun cues(segments: List<PlacedSegment>, transcripts: Map<String, Transcript>): List<CaptionCue> {
        val cues = ArrayList<CaptionCue>()
        for ((segmentIndex, segment) in segments.withIndex()) {
            val transcript = transcripts[segment.clip.sourceID] ?: continue
            // Cue times follow the segment's shift between source and timeline positions.
            val sourceRange = ClipResolver.timeRange(
                segment.clip,
                transcript,
                position = ClipResolver.Position.of(segmentIndex, segments.size)
            )
            // Example: a segment starting at 10.0 whose source range starts at 4.0 gives an offset
            // of 6.0, so a word at 4.5 in the source shows at 10.5.
            val offset = segment.start - sourceRange.start
            for (chunk in chunks(transcript.words.subList(segment.clip.startWordIndex, segment.clip.endWordIndex + 1), transcript)) {
                val first = chunk.firstOrNull() ?: continue
                val last = chunk.last()
                val text = TranscriptFormatter.captionText(chunk, segment.clip.captionFixes, transcript.locale)
                // Skips chunks whose text is empty or holds only punctuation and whitespace.
                if (!text.any { !isPunctuationOrWhitespace(it) }) continue
                val start = max(segment.start, first.start + offset)
                // A word ending 0.2 seconds after the cue start still gets a natural end 0.6
                // seconds after it, before being cut back to the segment end.
                val natural = max(last.end + offset, start + minimumDuration)
                val end = min(segment.end, natural)
                if (end <= start) continue
                val previous = cues.lastOrNull()
                // When the cue would start before the previous cue's end, it starts at that cue's end
                // instead, so cues never overlap.
                val safeStart = if (previous != null && previous.end > start) previous.end else start
                // Drops cues left shorter than 0.1 seconds once their start has been pushed back.
                if (end - safeStart < 0.1) continue
                // Lengthens the cue toward `minimumDuration` but never past the segment end.
                cues += CaptionCue(safeStart, max(end, safeStart + min(minimumDuration, segment.end - safeStart)), text)
            }
        }
        return cues
    }

    internal fun chunks(words: List<WordToken>, transcript: Transcript): List<List<WordToken>> {
        val first = words.firstOrNull() ?: return emptyList()
        val last = words.last()
        return TranscriptFormatter.sentences(transcript).flatMap { sentence ->
            val start = max(sentence.startWordIndex, first.index)
            // Clips each sentence to the clip's words, and uses word indices as positions in
            // `transcript.words`.
            val end = min(sentence.endWordIndex, last.index)
            if (start <= end) split(transcript.words.subList(start, end + 1).toList(), transcript) else emptyList()
        }
    }

    internal fun split(words: List<WordToken>, transcript: Transcript): List<List<WordToken>> {
        if (characterCount(words) <= maximumCharacters || words.size <= 1) return listOf(words)
        val target = words.size / 2
        var best: Int? = null
        var bestScore = Double.POSITIVE_INFINITY
        for (index in 0 until words.size - 1) {
            val word = words[index]
            val punctuationBoundary = word.text.all(::isPunctuation)
            val pause = transcript.pauseAfter(word.index)?.duration ?: 0.0
            // Only split after punctuation or a pause of at least 0.12 seconds.
            if (!punctuationBoundary && pause < TranscriptFormatter.minimumSplitPause) continue
            // The score favours boundaries near the middle, and each second of pause lowers it by
            // 4. A pause of 0.25 seconds one word off the middle scores 0.0, which ties an
            // exact-middle punctuation boundary.
            val score = abs(index - target) - pause * 4
            if (score < bestScore) {
                best = index
                bestScore = score
            }
        }
        // The cut falls after the chosen word; with no eligible boundary, the words are cut at the
        // middle.
        val split = best?.plus(1) ?: target
        val before = words.subList(0, split).toList()
        val after = words.subList(split, words.size).toList()
        // An empty half would recurse forever, so the words stay whole instead.
        if (before.isEmpty() || after.isEmpty()) return listOf(words)
        return split(before, transcript) + split(after, transcript)
    }

    /**
     * Adds up each word's own count, so spaces between words are not counted.
     */
    internal fun characterCount(words: List<WordToken>): Int = words.sumOf { it.text.contentCharacterCount() }
}
