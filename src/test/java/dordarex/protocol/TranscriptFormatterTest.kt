package dordarex.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscriptFormatterTest {

    @Test
    fun formatsNumberedSentencesWithTimesAndPauses() {
        val t = transcript(
            words("大家好", "。", "今天", "聊", "剪辑", "？", "嗯", "很简单", gaps = mapOf(1 to 0.4, 5 to 0.2)),
        )
        // "？" ends a sentence after a 0.2 s pause; the particle "嗯" moves back to it.
        assertEquals(
            listOf(SentenceSpan(0, 1), SentenceSpan(2, 6), SentenceSpan(7, 7)),
            TranscriptFormatter.sentences(t),
        )
        assertEquals(
            """
            === 源 a（0:04，3 句）===
            ⟨0⟩ [0:00] 大家好。 ⟪停顿 0.4s⟫
            ⟨1⟩ [0:01] 今天聊剪辑？嗯
            ⟨2⟩ [0:02] 很简单 ⟪停顿 0.5s⟫
            """.trimIndent(),
            TranscriptFormatter.format(t),
        )
        assertEquals("=== 源 e（0:03，0 句）===\n（没有识别到语音）", TranscriptFormatter.promptText(listOf(Transcript("e", "zh", 3.0, emptyList(), emptyList(), emptyList()))))
    }

    @Test
    fun sentenceRules() {
        // Punctuation without a recorded pause does not end a sentence; a 1-character span joins the one before.
        val short = transcript(words("好的", "。", "对", "。", "嗯", gaps = mapOf(3 to 0.4)))
        assertEquals(listOf(SentenceSpan(0, 4)), TranscriptFormatter.sentences(short))
        // A span over 30 characters splits at its longest inner pause.
        val long = transcript(words("一二三四五", "一二三四五", "一二三四五", "一二三四五", "一二三四五", "一二三四五", "一二三四五", "一二三四五", gaps = mapOf(3 to 0.13, 5 to 0.2)))
        assertEquals(listOf(SentenceSpan(0, 5), SentenceSpan(6, 7)), TranscriptFormatter.sentences(long))
        // Speaker changes split; the header and lines name the speakers.
        val two = transcript(words("你好", "是的", "对", speakers = listOf("A", "B", "B")))
        assertEquals(listOf(SentenceSpan(0, 0), SentenceSpan(1, 2)), TranscriptFormatter.sentences(two))
        assertEquals(
            "=== 源 a（0:01，2 句，说话人 A、B）===\n⟨0⟩ [0:00] A：你好\n⟨1⟩ [0:00] B：是的对 ⟪停顿 0.5s⟫",
            TranscriptFormatter.format(two),
        )
        assertEquals("A", TranscriptFormatter.speaker(words("a", "b", speakers = listOf("B", "A"))))
    }

    @Test
    fun captionAndSentenceText() {
        val w = words("今天", "聊", "减", "肥")
        assertEquals("今天聊剪辑", TranscriptFormatter.captionText(w, listOf(WordFix(2, 3, "减肥", "剪辑")), "zh"))
        // A fix whose wrong text is absent replaces its whole range.
        assertEquals("今天讲减肥", TranscriptFormatter.captionText(w, listOf(WordFix(1, 1, "说", "讲")), "zh"))
        assertEquals("Hello, world.", TranscriptFormatter.sentenceText(words("Hello", ",", "world", "."), "en"))
        assertEquals("1.0", TranscriptFormatter.pauseSeconds(0.96))
    }

    @Test
    fun numbers() {
        assertEquals("2:05", clock(125.9))
        assertEquals("0:07", 7.2.clock())
        assertTrue(meets(0.7996, 0.8))
        assertFalse(meets(0.7994, 0.8))
        assertEquals(-3.0, (-2.5).roundHalfAwayFromZero(), 0.0)
        assertEquals(3, "a, b😀".contentCharacterCount())
        assertTrue('，'.isPunctuation() && isPunctuationOnly("。 ") && !isPunctuation('a'))
    }
}
