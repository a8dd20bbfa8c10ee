package dordarex.protocol

import dordarex.protocol.ClipResolver.Position
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TimelineTest {

    /** Words A 0–1, B 2–3, C 3.05–4, D 4.2–5 in a 6 s source, with pauses between A/B, C/D and after D. */
    private val spaced = Transcript(
        "s", "zh", 6.0,
        listOf(WordToken(0, "甲", 0.0, 1.0), WordToken(1, "乙", 2.0, 3.0), WordToken(2, "丙", 3.05, 4.0), WordToken(3, "丁", 4.2, 5.0)),
        listOf(Pause(0, 1.0, 2.0), Pause(2, 4.0, 4.2), Pause(3, 5.0, 6.0)),
        emptyList(),
    )

    @Test
    fun clipTimeRangeSnapsIntoPauses() {
        val middle = Clip("s", 1, 2, "")
        assertRange(1.95, 4.1, ClipResolver.timeRange(middle, spaced))
        // The film start keeps up to 0.6 s of silence before speech; the film end runs 0.7 s into the pause.
        assertRange(1.4, 4.1, ClipResolver.timeRange(middle, spaced, position = Position.FILM_START))
        assertRange(4.05, 5.7, ClipResolver.timeRange(Clip("s", 3, 3, ""), spaced, position = Position.WHOLE))
        // Without pauses: 0.3 s lead-in and tail, held to 0.05 s past the neighbouring words.
        val tight = spaced.copy(pauses = emptyList())
        assertRange(1.7, 3.1, ClipResolver.timeRange(Clip("s", 1, 1, ""), tight))
        assertEquals(listOf(Position.WHOLE, Position.FILM_START, Position.INTERIOR, Position.FILM_END), listOf(Position.of(0, 1), Position.of(0, 3), Position.of(1, 3), Position.of(2, 3)))
    }

    @Test
    fun renderUnitsMergeSplitAndFold() {
        val fixA = WordFix(0, 0, "甲", "一")
        val fixB = WordFix(2, 2, "丙", "三")
        assertEquals(
            listOf(Clip("s", 0, 3, "", listOf(fixA, fixB)), Clip("s", 5, 6, ""), Clip("t", 7, 8, "")),
            ClipResolver.mergeContiguous(listOf(Clip("s", 0, 1, "", listOf(fixA)), Clip("s", 2, 3, "", listOf(fixB)), Clip("s", 5, 6, ""), Clip("t", 7, 8, ""))),
        )
        // Long pauses after words 0, 1 and 2 split the clip; the lone "。" folds back and the short "短" joins the unit before.
        val t = transcript(words("第一句话说完", "。", "短", "第三句也很长", gaps = mapOf(0 to 0.8, 1 to 0.8, 2 to 0.8)))
        assertEquals(
            listOf(Clip("a", 0, 2, "", listOf(WordFix(2, 2, "短", "长"))), Clip("a", 3, 3, "")),
            ClipResolver.renderUnits(listOf(Clip("a", 0, 3, "", listOf(WordFix(2, 2, "短", "长")))), mapOf("a" to t)),
        )
    }

    @Test
    fun layoutPlacesSegmentsAfterTheTitleCard() {
        val plan = EditPlan(listOf(Clip("s", 0, 0, ""), Clip("s", 3, 3, "")), titleCard = TitleCard("标题", 2.0))
        val layout = CompositionLayout.place(plan, mapOf("s" to spaced))
        assertEquals(2.0, layout.titleCardDuration, 0.0)
        assertRange(0.0, 1.15, layout.sourceRanges[0])
        assertRange(4.15, 5.7, layout.sourceRanges[1])
        assertEquals(listOf(2.0, 3.15, 3.15, 4.7), layout.segments.flatMap { listOf(it.start, it.end) }.map { Math.round(it * 1000) / 1000.0 })
        assertEquals(4.7, layout.totalDuration, 1e-9)

        assertEquals(0.0, CompositionLayout.place(EditPlan(emptyList(), titleCard = TitleCard("标题", 2.0)), emptyMap()).totalDuration, 0.0)
        val missing = assertThrows(MissingTranscriptException::class.java) { CompositionLayout.place(plan, emptyMap()) }
        assertEquals("s", missing.sourceID)
    }

    @Test
    fun rampsAtEveryJoint() {
        val clip = Clip("s", 0, 0, "")
        val segments = listOf(PlacedSegment(0, clip, 0.0, 2.0), PlacedSegment(1, clip, 2.0, 2.0), PlacedSegment(2, clip, 2.0, 2.4))
        assertEquals(
            listOf(RampRange(0.0, 0.25, true), RampRange(1.95, 2.0, false), RampRange(2.0, 2.05, true), RampRange(2.3, 2.4, false)),
            CompositionLayout.rampRanges(segments),
        )
    }

    @Test
    fun captionCuesFollowTheTimeline() {
        // One 17-character sentence splits after its comma; the fix and the 2 s title card reach the cues.
        val t = transcript(words("今天我们来聊一聊", "，", "怎么把视频剪得更好", "。", gaps = mapOf(1 to 0.2)))
        val plan = EditPlan(listOf(Clip("a", 0, 3, "", listOf(WordFix(2, 2, "视频", "片子")))), titleCard = TitleCard("标题", 2.0))
        val cues = CaptionPlanner.cues(CompositionLayout.place(plan, mapOf("a" to t)).segments, mapOf("a" to t))
        assertEquals(listOf("今天我们来聊一聊，", "怎么把片子剪得更好。"), cues.map { it.text })
        assertEquals(listOf(2.0, 4.0, 4.2, 6.45), cues.flatMap { listOf(it.start, it.end) }.map { Math.round(it * 1000) / 1000.0 })
        // A cue keeps at least 0.6 s and never starts inside the one before.
        val quick = transcript(words("好", "行", "对", speakers = listOf("A", "B", "A")))
        val quickCues = CaptionPlanner.cues(listOf(PlacedSegment(0, Clip("a", 0, 2, ""), 0.0, 2.0)), mapOf("a" to quick))
        assertEquals(listOf(0.0, 0.6, 0.6, 1.2), quickCues.flatMap { listOf(it.start, it.end) }.map { Math.round(it * 1000) / 1000.0 })
    }
}
