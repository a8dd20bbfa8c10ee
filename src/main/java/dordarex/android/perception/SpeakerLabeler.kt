package dordarex.android.perception

import dordarex.protocol.WordToken

/** Gives each word the speaker of the turn it overlaps most, or else of the nearest turn. */
object SpeakerLabeler {

    fun label(words: List<WordToken>, segments: List<SpeakerSegment>): List<WordToken> {
        // Without turns every word stays unlabeled: one anonymous speaker.
        if (segments.isEmpty()) return words
        return words.map { word ->
            val turn = segments.maxBy { overlap(word, it) }.takeIf { overlap(word, it) > 0 }
                ?: segments.minBy { distance((word.start + word.end) / 2, it) }
            word.copy(speaker = turn.speaker)
        }
    }

    private fun overlap(word: WordToken, turn: SpeakerSegment): Double =
        minOf(word.end, turn.end) - maxOf(word.start, turn.start)

    private fun distance(time: Double, turn: SpeakerSegment): Double = when {
        time < turn.start -> turn.start - time
        time > turn.end -> time - turn.end
        else -> 0.0
    }
}
