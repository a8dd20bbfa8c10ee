/*
 * Checks how ScriptRows turns a talk edit's layout, transcripts and plan into script rows, and how
 * FootageScriptRows does the same for a footage timeline. The transcripts are built with one
 * character per word, so each word's timing and each omission's length can be worked out by hand.
 * The footage case pairs a plan with timeline segments and per-source indexes, then checks each
 * row's header, shot label, thumbnail and speech text.
 */
package dordarex.android.script

import dordarex.footage.model.FootageIndex
import dordarex.footage.model.FootagePlan
import dordarex.footage.model.FootageSegment
import dordarex.footage.model.Shot
import dordarex.footage.render.TimelineSegment
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.Clip
import dordarex.protocol.EditPlan
import dordarex.protocol.Layout
import dordarex.protocol.PlacedSegment
import dordarex.protocol.ResolvedRange
import dordarex.protocol.Transcript
import dordarex.protocol.WordToken
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScriptRowsTest {
    /**
     * Word i of the text runs from i*0.5 to i*0.5+0.45 seconds, so the ten words of "a" span 0 to
     * 4.95 s.
     */
    private fun transcript(id: String, text: String) = Transcript(id, "zh", 5.0,
        text.map { it.toString() }.mapIndexed { i, w -> WordToken(i, w, i * 0.5, i * 0.5 + 0.45) },
        emptyList(), emptyList())

    private val transcripts = mapOf("a" to transcript("a", "零一二三四五六七八九"), "b" to transcript("b", "甲乙丙"))

    /**
     * Places the clips back to back, clip i on i..i+1 seconds, and gives each a resolved range of
     * 0 to 1.
     */
    private fun layout(vararg clips: Clip) = Layout(
        clips.mapIndexed { i, c -> PlacedSegment(i, c, i.toDouble(), i + 1.0) },
        clips.map { ResolvedRange(0.0, 1.0) }, 0.0,
    )

    @Test
    fun talkScriptMarksOmissionsJumpsAndSectionHeaders() {
        // The third clip goes back to word 5, which is behind the second clip's word 8. The fourth
        // clip switches to source b and has no sentence clip index.
        val clips = listOf(
            Clip("a", 2, 3, "开场", sentenceClipIndex = 0),
            Clip("a", 7, 8, "论点", sentenceClipIndex = 0),
            Clip("a", 5, 5, "回扣", sentenceClipIndex = 1),
            Clip("b", 0, 1, "收尾"),
        )
        val rows = ScriptRows.build(layout(*clips.toTypedArray()), transcripts, EditPlan(clips))

        assertEquals(listOf("二三", "七八", "五", "甲乙"), rows.map { it.text })
        assertEquals(listOf("开场", "论点", "回扣", "收尾"), rows.map { it.purpose })
        // Words 0–1 before the first clip and 4–6 between the first two are left out.
        assertEquals(ScriptRows.Omission(0.95, "零一"), rows[0].omission)
        // The 0.95 s omission (from word 0's start at 0.0 to word 1's end at 0.95) is shown
        // rounded to 1 second.
        assertEquals("┈┈ 省略了 1 秒 ┈┈", rows[0].marker)
        assertEquals("四五六", rows[1].omission?.text)
        // Words 4 to 6 run from 2.0 s to 3.45 s, which gives 1.45.
        assertEquals(1.45, rows[1].omission!!.seconds, 1e-9)
        // Moving back in a source, or to another source, is a note without an omission.
        assertEquals("⤴ 这句从后面提到了这里", rows[2].marker)
        assertEquals("┈┈ 换到另一段素材 ┈┈", rows[3].marker)
        assertNull(rows[3].omission)
        // A header only where the section changes.
        assertEquals(listOf("第 1 段", null, "第 2 段", null), rows.map { it.segmentLabel })
        // The tail after the furthest word counts only when the last clip reaches it.
        val tail = ScriptRows.trailingOmission(layout(clips[0], clips[1]), transcripts)!!
        // With clips 0 and 1, the last clip ends on word 8, so only word 9 is left, spanning 4.5
        // to 4.95 s.
        assertEquals("九" to 0.45, tail.text to Math.round(tail.seconds * 100) / 100.0)
        // In the reversed order, the last clip ends on word 3 while word 8 was already reached, so
        // no tail is reported.
        assertNull(ScriptRows.trailingOmission(layout(clips[1], clips[0]), transcripts))
        // 79.5 seconds is shown as 80, which is 1 minute 20 seconds.
        assertEquals("1 分 20 秒", ScriptRows.spokenDuration(79.5))
    }

    @Test
    fun footageScriptHasSectionHeadersShotLabelsThumbnailsAndSpeech() {
        // The speech source has four words, and the speech clip below takes words 1 and 2.
        val speech = transcript("v", "你好世界")
        // Four two-second shots cover 0 to 8 s, with shot i on 2i..2i+2 and thumbnail shot-i.jpg.
        val indexes = mapOf(
            "s/1" to FootageIndex("s/1", 8.0, shots = (0..3).map { Shot(it, it * 2.0, it * 2.0 + 2.0, "shot-$it.jpg") }),
            "v" to FootageIndex("v", 2.0, transcript = speech),
        )
        // The first segment gives its shot range backwards, 3 to 1, and the row label shows it as
        // 1–3.
        val plan = FootagePlan(listOf(
            FootageSegment("s/1", startShot = 3, endShot = 1, overlayText = "海边", purpose = "开场"),
            FootageSegment("v", startSentence = 0, endSentence = 0, purpose = "旁白"),
        ))
        // The first plan segment is split into two timeline pieces. Only the first piece carries
        // the overlay text and gets the section header.
        val segments = listOf(
            TimelineSegment(PlacedRange(0, "s/1", 2.0, 5.0, PlacedRange.Kind.SHOT, "海边"), 0.0, 3.0),
            TimelineSegment(PlacedRange(0, "s/1", 5.0, 8.0, PlacedRange.Kind.SHOT, ""), 3.0, 6.0),
            TimelineSegment(PlacedRange(1, "v", 0.0, 2.0, PlacedRange.Kind.SPEECH, clip = Clip("v", 1, 2, "旁白")), 6.0, 8.0),
        )
        val rows = FootageScriptRows.build(segments, plan, indexes, "/work")

        assertEquals(listOf("第 1 段 · 开场", null, "第 2 段 · 旁白"), rows.map { it.header })
        // The 3 seconds is the piece's source span, 2.0 to 5.0.
        assertEquals("镜头 ⟦1–3⟧ · 3 秒", rows[0].text)
        // The source ID "s/1" becomes the directory "s_1" under the work root, and the thumbnail
        // comes from shot 1, the start of the range.
        assertEquals(File("/work/s_1", "shot-1.jpg"), rows[0].thumbnail)
        assertEquals(listOf("海边", null, null), rows.map { it.overlayText })
        assertEquals("好世", rows[2].text)
        assertEquals("第 1 段", rows[0].quote)
        assertEquals(listOf(0, 1, 2), rows.map { it.position })
    }
}
