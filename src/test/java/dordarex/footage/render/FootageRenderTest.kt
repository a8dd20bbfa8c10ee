/*
 * Checks the footage pipeline on the test kit's data: FootageResolver turns plan segments into
 * source ranges, FootageTimeline places them after a 1.5 s title and derives fade ramps, and
 * FootageCues and MusicAutomation read that placed timeline. The shared fields are built in order,
 * plan then ranges then timeline, so every test sees the same placement.
 */
package dordarex.footage.render

import dordarex.footage.FootageTestKit
import dordarex.footage.model.FootagePlan
import dordarex.footage.model.FootageSegment
import dordarex.footage.resolve.FootageResolver
import dordarex.footage.resolve.PlacedRange
import dordarex.protocol.dordarexJson
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FootageRenderTest {
    /** The kit's plan with real source IDs: shots 0–1 of clip-b, sentence 0 of clip-a, shot 3 of clip-b. */
    private val plan = dordarexJson.decodeFromJsonElement(FootagePlan.serializer(),
        dordarexJson.parseToJsonElement(FootageTestKit.planJSON()).jsonObject.getValue("plan")).let { p ->
        p.copy(segments = p.segments.map { it.copy(sourceID = FootageTestKit.aliases.real(it.sourceID)) })
    }
    private val ranges = FootageResolver.resolve(plan, FootageTestKit.indexes).first
    private val timeline = FootageTimeline.place(ranges, titleSeconds = 1.5)

    @Test
    fun resolverPlacesShotsAndSentencesInPlanOrder() {
        assertEquals(listOf(PlacedRange.Kind.SHOT, PlacedRange.Kind.SPEECH, PlacedRange.Kind.SHOT), ranges.map { it.kind })
        // Shots 0–1 of clip-b span 0–4 s and shot 3 spans 6–8 s, so the kit's shots are 2 s each.
        assertEquals(0.0 to 4.0, ranges[0].start to ranges[0].end)
        assertEquals(6.0 to 8.0, ranges[2].start to ranges[2].end)
        val speech = ranges[1]
        assertTrue(speech.start in 0.0..0.2 && speech.end in 1.0..2.0)
        assertEquals(0 to 1, speech.clip!!.startWordIndex to speech.clip!!.endWordIndex)
    }

    @Test
    fun resolverSkipsOrRepairsBadSegmentsWithWarnings() {
        // Four faulty segments: an unknown source, a reversed shot range past the end, a segment
        // naming no range, and a sentence range on clip-b. Only the second survives, and five
        // warnings for four segments means at least one segment warns more than once.
        val bad = FootagePlan(listOf(
            FootageSegment("nowhere", startShot = 0, endShot = 1),
            FootageSegment("clip-b", startShot = 5, endShot = 2),
            FootageSegment("clip-b", purpose = "空"),
            FootageSegment("clip-b", startSentence = 0, endSentence = 0),
        ))
        val (placed, warnings) = FootageResolver.resolve(bad, FootageTestKit.indexes)
        // Reversed 5–2 becomes 2–5, then is clamped to 2–3.
        assertEquals(listOf(4.0 to 8.0), placed.map { it.start to it.end })
        assertEquals(5, warnings.size)
        assertTrue(warnings[0].startsWith("第 1 段") && warnings.last().startsWith("第 4 段"))
    }

    @Test
    fun timelineFollowsTheTitleBackToBackWithFades() {
        // The first 4 s shot follows the 1.5 s title: 1.5 + 4.0 = 5.5.
        assertEquals(1.5, timeline[0].start, 1e-9)
        assertEquals(5.5, timeline[0].end, 1e-9)
        assertEquals(timeline[0].end, timeline[1].start, 1e-9)
        // The third piece is the 2 s shot from 6–8 s, so the total equals the second piece's end
        // plus 2.0, with nothing added after it.
        assertEquals(timeline[1].end + 2.0, FootageTimeline.total(timeline, 1.5), 1e-9)
        val ramps = FootageTimeline.ramps(timeline)
        // The opening fade-in lasts 0.25 s from the end of the title: 1.5 + 0.25 = 1.75.
        assertEquals(1.75, ramps.first().end, 1e-9)
        assertTrue(ramps.first().fadeIn && !ramps.last().fadeIn)
        assertEquals(0.5, ramps.last().end - ramps.last().start, 1e-9)
    }

    @Test
    fun cuesCarryOverlayTextAndSpeechUnlessCaptionsAreOff() {
        // With the clean style, the shot's on-screen text becomes a cue over the whole first shot
        // and the sentence becomes a cue inside the speech piece. With none, only the overlay cue
        // is left.
        val cues = FootageCues.cues(timeline, FootageTestKit.indexes, "clean")
        assertEquals(listOf("出发", "今天出发"), cues.map { it.text })
        assertEquals(1.5 to 5.5, cues[0].start to cues[0].end)
        assertTrue(cues[1].start >= timeline[1].start && cues[1].end <= timeline[1].end)
        assertEquals(listOf("出发"), FootageCues.cues(timeline, FootageTestKit.indexes, "none").map { it.text })
    }

    @Test
    fun musicDucksUnderSpeechAndFadesAtTheEdges() {
        val steps = MusicAutomation.steps(timeline)
        assertEquals(listOf(MusicAutomation.shotVolume, MusicAutomation.speechVolume, MusicAutomation.shotVolume),
            steps.map { it.volume })
        val total = FootageTimeline.total(timeline, 1.5)
        val ramps = MusicAutomation.ramps(steps, total)
        // Music starts from silence at time 0, reaches shot level by 4 s, has ducked fully 0.6 s
        // into the speech piece, and is silent again at the total.
        assertEquals(0f, MusicAutomation.volumeAt(ramps, 0.0))
        assertEquals(MusicAutomation.shotVolume, MusicAutomation.volumeAt(ramps, 4.0))
        assertEquals(MusicAutomation.speechVolume, MusicAutomation.volumeAt(ramps, timeline[1].start + 0.6), 1e-6f)
        assertEquals(0f, MusicAutomation.volumeAt(ramps, total))
    }
}
