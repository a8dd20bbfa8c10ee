package dordarex.protocol

/**
 * Words laid end to end from 0 s: 0.25 s a character, punctuation zero-length; `gaps[i]` s of
 * silence follow word i.
 */
internal fun words(vararg texts: String, gaps: Map<Int, Double> = emptyMap(), speakers: List<String?>? = null): List<WordToken> {
    var t = 0.0
    return texts.mapIndexed { i, text ->
        val length = if (isPunctuationOnly(text)) 0.0 else 0.25 * text.length
        WordToken(i, text, t, t + length, speakers?.get(i)).also { t += length + (gaps[i] ?: 0.0) }
    }
}

/** A transcript whose pauses are the word gaps of at least 0.1 s, with [tail] s after the last word. */
internal fun transcript(words: List<WordToken>, id: String = "a", locale: String = "zh-CN", tail: Double = 0.5): Transcript {
    val duration = words.last().end + tail
    return Transcript(id, locale, duration, words, PauseDetector.detect(words, duration, 0.1), emptyList())
}

/** Two sentences: "我们今天呃聊剪辑。" and "先说工具。" (words 0–5 and 6–9). */
internal val talk = transcript(
    words("我们", "今天", "呃", "聊", "剪辑", "。", "先", "说", "工具", "。", gaps = mapOf(5 to 0.4)),
)

internal fun assertRange(start: Double, end: Double, range: ResolvedRange) {
    org.junit.Assert.assertEquals(start, range.start, 1e-9)
    org.junit.Assert.assertEquals(end, range.end, 1e-9)
}
