/*
 * Checks how RevisionIntent.parse splits a revision request. Caption, title and music wishes
 * become structured changes, and target lengths become seconds. Everything else stays in
 * contentText for the editor. isSettingsOnly is true for requests made wholly of settings and
 * false once a content edit remains.
 */
package dordarex.brain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RevisionIntentTest {
    @Test
    fun settingsAreTakenOutOfTheText() {
        // One negated phrase joining both nouns clears both: the caption style becomes none and
        // the title is removed.
        val joined = RevisionIntent.parse("不要标题和字幕")
        assertEquals("none", joined.captionStyle)
        assertEquals(RevisionIntent.TitleChange.Remove, joined.title)
        assertTrue(joined.isSettingsOnly)

        val set = RevisionIntent.parse("字幕换成黑底条，标题改成「三分钟学会」")
        assertEquals("bar", set.captionStyle)
        assertEquals(RevisionIntent.TitleChange.Set("三分钟学会"), set.title)
        assertTrue(set.isSettingsOnly)
        // A joined longer noun followed by a change verb is a rename, not a removal.
        val renamed = RevisionIntent.parse("不要字幕和标题卡改成「新标题」")
        assertEquals("none", renamed.captionStyle)
        assertEquals(RevisionIntent.TitleChange.Set("新标题"), renamed.title)

        assertEquals(RevisionIntent.MusicChange.Mood("轻快的"), RevisionIntent.parse("配乐换成轻快的").music)
    }

    @Test
    fun lengthsAndContentStayForTheEditor() {
        // Spoken durations convert to seconds. 3分半 is 3×60+30 = 210, 两分三十秒 is 2×60+30 = 150, and
        // 50s stays 50.
        assertEquals(210, RevisionIntent.parse("改成3分半").targetSeconds)
        assertEquals(150, RevisionIntent.parse("控制在两分三十秒以内").targetSeconds)
        assertEquals(50, RevisionIntent.parse("剪到50s").targetSeconds)
        // A position in the film is not a target length.
        assertEquals(null, RevisionIntent.parse("第3秒那里删掉").targetSeconds)

        val mixed = RevisionIntent.parse("把开头那句删掉，字幕用大字")
        assertEquals("bold", mixed.captionStyle)
        assertFalse(mixed.isSettingsOnly)
        // The content part keeps the request's own wording at its front, so the editor reads it as
        // the user wrote it.
        assertTrue(mixed.contentText.startsWith("把开头那句删掉"))
    }
}
