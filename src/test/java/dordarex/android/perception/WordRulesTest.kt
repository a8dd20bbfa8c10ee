/*
 * Checks the pure helpers that turn recogniser tokens into timed words and attach speakers to
 * words. The words() helper gives token i a timestamp of i × 0.5 s and offsets every index by 7
 * and every time by 30 s, so expected values can be read off directly. One test covers each of the
 * two piece rules, and one covers SpeakerLabeler.
 */
package dordarex.android.perception

import dordarex.protocol.WordToken
import org.junit.Assert.assertEquals
import org.junit.Test

class WordRulesTest {
    private fun words(tokens: List<String>, rule: TokenWords.PieceRule) = TokenWords.words(
        tokens = tokens,
        timestamps = FloatArray(tokens.size) { it * 0.5f },
        windowSeconds = 10.0,
        indexOffset = 7,
        timeOffset = 30.0,
        pieces = rule,
    )

    @Test
    fun sentencePiecesStartWordsAtTheMarker() {
        // Tokens start at 30.0, 30.5, 31.0, 31.5 and 32.0 s. "▁Hel"+"lo" becomes "hello" at 30.0,
        // "<blk>" is dropped, " world" starts a word at 31.5 because of its leading space, and
        // "▁a" starts at 32.0.
        val words = words(listOf("▁Hel", "lo", "<blk>", " world", "▁a"), TokenWords.PieceRule.SENTENCE_PIECE)
        assertEquals(listOf("hello", "world", "a"), words.map { it.text })
        assertEquals(listOf(7, 8, 9), words.map { it.index })
        assertEquals(listOf(30.0, 31.5, 32.0), words.map { it.start })
        // A word ends where the next begins; the last lasts 0.25 s.
        assertEquals(listOf(31.5, 32.0, 32.25), words.map { it.end })
    }

    @Test
    fun suffixAtPiecesJoinTheNextToken() {
        // "<unk>" is dropped. "con@@ tin@@ ue" joins into one word starting at token 2 (31.0 s),
        // and "好" is token 5 (32.5 s).
        val words = words(listOf("你", "<unk>", "con@@", "tin@@", "ue", "好"), TokenWords.PieceRule.SUFFIX_AT)
        assertEquals(listOf("你", "continue", "好"), words.map { it.text })
        assertEquals(listOf(30.0, 31.0, 32.5), words.map { it.start })
    }

    @Test
    fun speakersGoByOverlapThenNearestTurn() {
        val words = listOf(
            WordToken(0, "a", 0.0, 1.0),
            WordToken(1, "b", 1.8, 2.6),
            WordToken(2, "c", 5.0, 5.2),
        )
        val turns = listOf(SpeakerSegment(0.0, 2.0, "A"), SpeakerSegment(2.0, 4.0, "B"))
        // "a" overlaps only A. "b" overlaps A for 0.2 s and B for 0.6 s, so it gets B. "c" at 5.0
        // overlaps no turn, and the nearest is B, which ends at 4.0.
        assertEquals(listOf("A", "B", "B"), SpeakerLabeler.label(words, turns).map { it.speaker })
        // With no turns, the words come back unchanged.
        assertEquals(words, SpeakerLabeler.label(words, emptyList()))
    }
}
