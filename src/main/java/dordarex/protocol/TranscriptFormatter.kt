/*
 * Turns a Transcript of timed word tokens into numbered, timestamped text lines by first cutting
 * the words into SentenceSpan ranges and then rendering each range. sentences runs a fixed
 * pipeline: cut at long pauses or at terminal punctuation followed by a shorter pause, hand
 * leading punctuation and particles back to the previous span, fold spans under two content
 * characters into the span before, split spans over thirty characters at their longest inner
 * pause, then split at speaker changes. format and promptText render those spans, and captionText
 * applies word fixes before joining text with sentenceText.
 */
package dordarex.protocol

internal object TranscriptFormatter {
    /**
     * Pause thresholds are in seconds; the sentence-break value also decides whether format prints
     * a pause marker.
     */
    const val sentenceBreakPause = 0.35
    const val punctuationBreakPause = 0.15
    const val minimumSplitPause = 0.12
    /**
     * Both character limits count content characters via characterCount, not raw string length.
     */
    const val maximumSentenceCharacters = 30
    const val minimumSentenceCharacters = 2
    internal val terminalPunctuation = setOf("。", "！", "？", ".", "!", "?")
    internal val trailingParticles = setOf("啊", "呢", "嗯", "呀", "哦", "哈", "吧", "嘛")

    internal fun format(transcript: Transcript): String {
        val sentences = sentences(transcript)
        val multipleSpeakers = transcript.hasMultipleSpeakers
        val header = buildString {
            append("=== 源 ").append(transcript.sourceID)
            append("（").append(clock(transcript.duration)).append("，").append(sentences.size).append(" 句")
            if (multipleSpeakers) append("，说话人 ").append(transcript.speakers.joinToString("、"))
            append("）===")
        }
        val lines = mutableListOf(header)
        // The header still reports 0 sentences in this case.
        if (sentences.isEmpty()) lines += "（没有识别到语音）"
        sentences.forEachIndexed { position, sentence ->
            val sentenceWords = transcript.words.subList(sentence.startWordIndex, sentence.endWordIndex + 1)
            // A span whose words carry no speaker gets no prefix even in a multi-speaker
            // transcript.
            val speaker = if (multipleSpeakers) speaker(sentenceWords)?.let { "$it：" }.orEmpty() else ""
            val timestamp = clock(sentenceWords.first().start)
            var line = "⟨$position⟩ [$timestamp] $speaker${sentenceText(sentenceWords, transcript.locale)}"
            val pause = transcript.pauseAfter(sentence.endWordIndex)
            if (pause?.let(::isSentenceBreak) == true) {
                line += " ⟪停顿 ${pauseSeconds(pause.duration)}s⟫"
            }
            lines += line
        }
        return lines.joinToString("\n")
    }

    /**
     * Spans are built from word.index and later used as list positions, so this relies on each
     * word's index equalling its position in transcript.words.
     */
    fun sentences(transcript: Transcript): List<SentenceSpan> {
        if (transcript.words.isEmpty()) return emptyList()
        val raw = mutableListOf<SentenceSpan>()
        var start = 0
        transcript.words.forEach { word ->
            val pause = transcript.pauseAfter(word.index)
            val breaksAtPause = pause?.let(::isSentenceBreak) == true
            // Punctuation alone does not end a sentence; it also needs a following pause that
            // meets the 0.15 s threshold.
            val terminal = word.text in terminalPunctuation && pause?.let {
                meets(it.duration, punctuationBreakPause)
            } == true
            if (terminal || breaksAtPause) {
                raw += SentenceSpan(start, word.index)
                start = word.index + 1
            }
        }
        // Words after the last break form a final span, so the spans cover every word.
        if (start < transcript.words.size) raw += SentenceSpan(start, transcript.words.size - 1)
        val cleaned = moveLeadingPunctuationBack(raw, transcript.words)
        return mergeShortSpans(cleaned, transcript.words)
            .flatMap { splitLongSpan(it, transcript) }
            .flatMap { splitAtSpeakerChanges(it, transcript.words) }
    }

    /**
     * Example: spans 0..3 and 4..6 where word 4 is "。" become 0..4 and 5..6. The loop stops before
     * a span's last word, so a span is never emptied here.
     */
    internal fun moveLeadingPunctuationBack(spans: List<SentenceSpan>, words: List<WordToken>): List<SentenceSpan> {
        val mutable = spans.toMutableList()
        for (position in 1 until mutable.size) {
            while (mutable[position].startWordIndex < mutable[position].endWordIndex &&
                (isPunctuationOnly(words[mutable[position].startWordIndex].text) || words[mutable[position].startWordIndex].text in trailingParticles)
            ) {
                val previous = mutable[position - 1]
                // Writes into the already updated previous entry, so several leading marks move
                // back in order.
                mutable[position - 1] = previous.copy(endWordIndex = mutable[position].startWordIndex)
                mutable[position] = mutable[position].copy(startWordIndex = mutable[position].startWordIndex + 1)
            }
        }
        return mutable.filter { it.startWordIndex <= it.endWordIndex }
    }

    /**
     * A short first span has nothing to join and is kept as is; a later span with 0 or 1 content
     * characters extends the last kept span.
     */
    internal fun mergeShortSpans(spans: List<SentenceSpan>, words: List<WordToken>): List<SentenceSpan> {
        val result = mutableListOf<SentenceSpan>()
        spans.forEach { span ->
            val previous = result.lastOrNull()
            if (previous != null && characterCount(words, span.startWordIndex, span.endWordIndex) < minimumSentenceCharacters) {
                result[result.lastIndex] = previous.copy(endWordIndex = span.endWordIndex)
            } else {
                result += span
            }
        }
        return result
    }

    /**
     * Words with a null speaker, and punctuation-only words, stay in the current part, so
     * punctuation is never split off onto its own speaker line.
     */
    internal fun splitAtSpeakerChanges(span: SentenceSpan, words: List<WordToken>): List<SentenceSpan> {
        val parts = mutableListOf<SentenceSpan>()
        var partStart = span.startWordIndex
        var currentSpeaker = words[span.startWordIndex].speaker
        for (index in span.startWordIndex + 1..span.endWordIndex) {
            val speaker = words[index].speaker
            if (speaker != null && speaker != currentSpeaker && !isPunctuationOnly(words[index].text)) {
                parts += SentenceSpan(partStart, index - 1)
                partStart = index
                currentSpeaker = speaker
            }
        }
        parts += SentenceSpan(partStart, span.endWordIndex)
        return parts
    }

    /**
     * Only pauses strictly inside the span count, so the pause after its last word is never
     * chosen. A span with no pause of at least 0.12 s stays whole however long it is.
     */
    internal fun splitLongSpan(span: SentenceSpan, transcript: Transcript): List<SentenceSpan> {
        val words = transcript.words
        if (characterCount(words, span.startWordIndex, span.endWordIndex) <= maximumSentenceCharacters) {
            return listOf(span)
        }
        val breakPause = transcript.pauses
            .filter { it.afterWordIndex in span.startWordIndex until span.endWordIndex && meets(it.duration, minimumSplitPause) }
            .maxByOrNull { it.duration }
            ?: return listOf(span)
        val left = SentenceSpan(span.startWordIndex, breakPause.afterWordIndex)
        val right = SentenceSpan(breakPause.afterWordIndex + 1, span.endWordIndex)
        // If either half would fall under two content characters the cut is refused and the span
        // stays whole.
        if (characterCount(words, left.startWordIndex, left.endWordIndex) < minimumSentenceCharacters ||
            characterCount(words, right.startWordIndex, right.endWordIndex) < minimumSentenceCharacters
        ) {
            return listOf(span)
        }
        // Each half is checked again, so a 70-character span can end up in three or more pieces.
        return splitLongSpan(left, transcript) + splitLongSpan(right, transcript)
    }

    internal fun characterCount(words: List<WordToken>, from: Int, to: Int): Int {
        var count = 0
        for (index in from..to) count += contentCharacterCount(words[index].text)
        return count
    }

    /**
     * Transcripts are separated by one blank line.
     */
    fun promptText(transcripts: List<Transcript>): String =
        transcripts.joinToString("\n\n") { format(it) }

    internal fun isSentenceBreak(pause: Pause): Boolean =
        meets(pause.duration, sentenceBreakPause)

    // Most frequent speaker; ties go to the smallest speaker name.
    fun speaker(words: List<WordToken>): String? =
        words.mapNotNull { it.speaker }
            .groupingBy { it }.eachCount()
            .maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenByDescending { it.key })
            ?.key

    /**
     * Fixes apply in order to the same list, so a later fix sees the text an earlier one wrote.
     * Example: words 5 "new" and 6 "york" with a fix 5..6 replacing "newyork" by "New York" leave
     * "New York" in word 5 and "" in word 6.
     */
    fun captionText(words: List<WordToken>, fixes: List<WordFix>, locale: String): String {
        if (fixes.isEmpty()) return sentenceText(words, locale)
        val updated = words.toMutableList()
        fixes.forEach { fix ->
            val range = updated.indices.filter { updated[it].index in fix.startWordIndex..fix.endWordIndex }
            val first = range.firstOrNull()
            if (first != null && updated[first].index == fix.startWordIndex) {
                // Texts are joined without spaces for every locale, so the wrong text must match
                // the words run together.
                val original = range.joinToString("") { updated[it].text }
                val replaced = original.replace(fix.wrong, fix.right)
                // If the wrong text is not found, the whole range is replaced by the correction.
                updated[first] = updated[first].copy(text = if (replaced == original) fix.right else replaced)
                range.drop(1).forEach { updated[it] = updated[it].copy(text = "") }
            } else {
                // When the fix's start word is absent, the words inside its range are blanked.
                range.forEach { updated[it] = updated[it].copy(text = "") }
            }
        }
        return sentenceText(updated, locale)
    }

    fun sentenceText(words: List<WordToken>, locale: String): String {
        if (locale.startsWith("zh")) return words.joinToString("") { it.text }
        val result = StringBuilder()
        words.forEach { word ->
            val isPunctuation = word.text.all { isPunctuation(it) }
            // Example: "Hi", ",", "there" gives "Hi, there".
            if (result.isNotEmpty() && !isPunctuation) result.append(' ')
            result.append(word.text)
        }
        return result.toString()
    }

    // Rounds to milliseconds first, then formats with one decimal place.
    internal fun pauseSeconds(duration: Double): String {
        // Example: 1.26 becomes 1260 ms, then 12.6 tenths, rounded to 13, printed as "1.3".
        val tenths = roundHalfAwayFromZero(roundHalfAwayFromZero(duration * 1000) / 1000 * 10).toLong()
        return "${tenths / 10}.${tenths % 10}"
    }
}
