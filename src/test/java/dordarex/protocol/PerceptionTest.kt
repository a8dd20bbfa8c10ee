/*
 * Checks the perception helpers that turn raw timing into pauses: word gaps, waveform silence,
 * punctuation merged in from a text pass, and keyframe sample times.
 */
package dordarex.protocol

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class PerceptionTest {

    @Test
    fun pausesFromWordGaps() {
        val w = listOf(WordToken(0, "a", 1.0, 1.5), WordToken(1, "b", 2.2996, 3.0), WordToken(2, "c", 3.1, 3.5))
        // The 0.1 s gap between b and c is not a pause at the default threshold. The leading pause
        // has index -1, and the trailing one ends at the 4.5 s duration.
        assertEquals(listOf(Pause(-1, 0.0, 1.0), Pause(0, 1.5, 2.2996), Pause(2, 3.5, 4.5)), PauseDetector.detect(w, 4.5))
        // With no words, the whole duration is one leading pause.
        assertEquals(listOf(Pause(-1, 0.0, 2.0)), PauseDetector.detect(emptyList(), 2.0))
    }

    @Test
    fun silencesFromTheWaveformBecomeAnchoredPauses() {
        // 1 kHz: 0.5 s loud, 0.3 s silent, 0.5 s loud, 0.05 s silent (too short), 0.2 s loud.
        val samples = FloatArray(1550) { i -> if (i in 500 until 800 || i in 1300 until 1350) 0f else 0.5f }
        val regions = SilenceDetector.silentRegions(samples, 1000)
        assertEquals(1, regions.size)
        assertEquals(0.5, regions[0].start, 1e-9)
        assertEquals(0.8, regions[0].end, 1e-9)
        // At 22050 Hz a frame is 220 samples; region times follow the samples over a minute.
        val long = FloatArray(22050 * 60) { i -> if (i in 22050 * 50 until 22050 * 55) 0f else 0.5f }
        // A 220-sample frame is about 0.01 s, hence the 0.011 s tolerance.
        assertEquals(50.0, SilenceDetector.silentRegions(long, 22050).single().start, 0.011)

        val w = listOf(WordToken(0, "你好", 0.0, 0.5), WordToken(1, "呃", 0.52, 0.85), WordToken(2, "我们", 0.9, 1.3))
        // The region covers most of "呃", so the pause goes after it.
        val pause = SilenceDetector.detect(samples, 1000, w, 1.55).single()
        assertEquals(1, pause.afterWordIndex)
        assertEquals(0.8, pause.end, 1e-9)
        // A region opening with the first word goes before it, clamped to the duration.
        assertEquals(listOf(Pause(-1, 0.0, 0.25)), SilenceDetector.pauses(listOf(SilenceDetector.Region(0.0, 0.3)), w, 0.25))
    }

    @Test
    fun punctuationMergesIntoTokensAndPausesFollow() {
        val w = listOf(WordToken(0, "hello", 0.0, 0.5, "A"), WordToken(1, "world", 0.6, 1.0, "A"))
        val pauses = listOf(Pause(0, 0.5, 0.6), Pause(1, 1.0, 1.5))
        // Punctuation becomes zero-length tokens at the neighbouring word's edge, indices are
        // renumbered, and adoptCase takes the capital letter from the text.
        val merged = PunctuationMerge.merge(w, pauses, "“Hello, world.", adoptCase = true)
        assertEquals(
            listOf(
                WordToken(0, "“", 0.0, 0.0), WordToken(1, "Hello", 0.0, 0.5, "A"), WordToken(2, ",", 0.5, 0.5, "A"),
                WordToken(3, "world", 0.6, 1.0, "A"), WordToken(4, ".", 1.0, 1.0, "A"),
            ),
            merged.words,
        )
        // Each pause moves to follow the punctuation token that now ends its word: index 0 becomes
        // 2 and index 1 becomes 4.
        assertEquals(listOf(Pause(2, 0.5, 0.6), Pause(4, 1.0, 1.5)), merged.pauses)
        assertEquals("hello", PunctuationMerge.merge(w, pauses, "Hello world").words[0].text)
        // Empty text returns the same list instance.
        assertSame(w, PunctuationMerge.merge(w, pauses, "").words)
    }

    @Test
    fun keyframeTimes() {
        assertEquals(List(10) { it + 0.5 }, KeyframeSampler.sampleTimes(10.0))
        // Four samples in 3 s fall at the midpoints of 0.75 s slices (0.375, 1.125, 1.875 and
        // 2.625), given to one decimal.
        assertEquals(listOf(0.4, 1.1, 1.9, 2.6), KeyframeSampler.sampleTimes(3.0, 4))
        assertEquals(listOf(0.0), KeyframeSampler.sampleTimes(0.5))
    }
}
