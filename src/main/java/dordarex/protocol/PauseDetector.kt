/*
 * Finds the silent stretches in a word timeline: before the first word, between each pair of
 * consecutive words in list order, and after the last word up to duration. A gap is kept only when
 * it reaches minimumGap after both are rounded to milliseconds.
 */
package dordarex.protocol

object PauseDetector {
    fun detect(words: List<WordToken>, duration: Double, minimumGap: Double = 0.8): List<Pause> {
        if (words.isEmpty()) {
            // With no words, the whole duration becomes a single pause anchored at index -1.
            return if (meets(duration, minimumGap)) listOf(Pause(-1, 0.0, duration)) else emptyList()
        }
        val out = mutableListOf<Pause>()
        if (meets(words.first().start, minimumGap))
            out.add(Pause(-1, 0.0, words.first().start))
        for ((a, b) in words.zipWithNext()) {
            if (meets(b.start - a.end, minimumGap))
                out.add(Pause(a.index, a.end, b.start))
        }
        if (meets(duration - words.last().end, minimumGap))
            out.add(Pause(words.last().index, words.last().end, duration))
        return out
    }
}
