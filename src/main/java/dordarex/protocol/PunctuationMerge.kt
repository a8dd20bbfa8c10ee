package dordarex.protocol

/**
 * Merges a punctuated transcript into the word tokens: punctuation marks become their own
 * tokens placed after the word they follow, and pauses are re-anchored to the merged indices.
 * With adoptCase, the letter case of the punctuated text is taken over into the words.
 */
object PunctuationMerge {
    class Merged(
        val words: List<WordToken>,
        val pauses: List<Pause>,
    )

    fun merge(
        words: List<WordToken>, pauses: List<Pause>, punctuated: String, adoptCase: Boolean = false,
    ): Merged {
        /**
         * Nothing to align against, so inputs are returned untouched and not renumbered.
         */
        if (words.isEmpty() || punctuated.isEmpty()) return Merged(words, pauses)
        val original = StringBuilder()
        val wordIndexOfChar = mutableListOf<Int>()
        for ((i, w) in words.withIndex()) {
            original.append(w.text)
            repeat(w.text.length) { wordIndexOfChar.add(i) }
        }
        // Align letter by letter, ignoring case and whitespace.
        val marks = mutableMapOf<Int, MutableList<String>>() // word position -> marks after it (-1 = before the first word)
        /**
         * Marks seen before any letter matches attach to -1 and precede the first word.
         */
        var anchor = -1
        var oi = 0
        val cased = original.toString().toCharArray() // original letters, case taken from the punctuated text
        for (pc in punctuated) {
            // Matching is tried first, so a mark equal to the next letter counts as that letter.
            if (oi < original.length && pc.lowercaseChar() == original[oi].lowercaseChar()) {
                cased[oi] = pc
                anchor = wordIndexOfChar[oi]
                oi++
            } else if (pc.isWhitespace()) {
                // spacing between words
            } else if (isPunctuation(pc)) {
                marks.getOrPut(anchor) { mutableListOf() }.add("$pc")
            } else if (oi < original.length) {
                // a non-matching letter still consumes one original letter
                anchor = wordIndexOfChar[oi]
                oi++
            }
        }
        val adopted: List<WordToken> =
            if (!adoptCase) {
                words
            } else {
                var pos = 0
                words.map { w ->
                    val casedText = String(cased, pos, w.text.length)
                    pos += w.text.length
                    if (casedText != w.text) w.copy(text = casedText) else w
                }
            }
        /**
         * Without marks, word indices stay as they were, so pauses need no remapping.
         */
        if (marks.isEmpty()) return Merged(adopted, pauses)
        // Merged token list: each word followed by the marks that come after it.
        val merged = ArrayList<WordToken>(words.size + marks.values.sumOf { it.size })
        val mergedIndexOf = IntArray(words.size) // merged index of each word
        val lastMarkOf = IntArray(words.size) { -1 } // merged index of the last mark after each word
        marks[-1]?.let { list ->
            for (m in list) merged.add(WordToken(merged.size, m, 0.0, 0.0))
        }
        for ((wi, w) in adopted.withIndex()) {
            mergedIndexOf[wi] = merged.size
            merged.add(w.copy(index = merged.size))
            marks[wi]?.let { list ->
                for (m in list) {
                    // A mark is zero-length at its word's end and shares its speaker.
                    merged.add(WordToken(merged.size, m, w.end, w.end, w.speaker))
                    lastMarkOf[wi] = merged.size - 1
                }
            }
        }
        // Pauses refer to source word indices; move them behind the word's last mark, or the word itself.
        val positionOf = words.withIndex().associate { (i, w) -> w.index to i }
        /**
         * Pauses are keyed by WordToken.index, not list position, and unknown indices pass
         * through. Example: "A B" punctuated "A, B." gives A , B . and a pause after B moves from
         * 1 to 3.
         */
        val remapped = pauses.map { p ->
            if (p.afterWordIndex >= 0) {
                positionOf[p.afterWordIndex]?.let {
                    val target = if (lastMarkOf[it] >= 0) lastMarkOf[it] else mergedIndexOf[it]
                    p.copy(afterWordIndex = target)
                } ?: p
            } else {
                p
            }
        }
        return Merged(merged, remapped)
    }
}
