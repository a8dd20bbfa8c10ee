/*
 * Runs a footage session end to end over HTTP against the vendor served by withVendorStandIn. It
 * goes through AndroidTransportFactory with an OkHttp client, uses in-memory project and blob
 * stores, and has a perception runner that returns the kit's indexes. Each step's state is checked
 * against what that vendor answers: two options, then a brief, then a plan.
 */
package dordarex.footage.session

import dordarex.android.net.AndroidTransportFactory
import dordarex.brain.StandInAccount
import dordarex.brain.withVendorStandIn
import dordarex.footage.FootageTestKit
import dordarex.footage.model.FootageDocument
import dordarex.footage.model.FootageIndex
import dordarex.footage.model.SegmentKind
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.protocol.Source
import dordarex.session.MemoryBlobs
import dordarex.session.MemoryProjects
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Ktor picks its logger from android.os.Build, which needs the Android runtime.
@RunWith(RobolectricTestRunner::class)
class FootageStandInTest {
    private val project = Project("p1", "海边", "2026-01-01T00:00:00Z",
        sources = listOf(Source("clip-a", "a.mp4", "", 4.0), Source("clip-b", "b.mp4", "", 8.0)),
        transcripts = emptyMap(), versions = emptyList(), messages = emptyList(), kind = ProjectKind.FOOTAGE)

    /**
     * Saved documents are held in a map on the object itself, keyed by project ID.
     */
    private val documents = object : FootageStore {
        val saved = mutableMapOf<String, FootageDocument>()
        override fun load(projectID: String) = saved[projectID]
        override fun save(document: FootageDocument) { saved[document.projectID] = document }
        override fun delete(projectID: String) { saved.remove(projectID) }
    }

    private val perception = object : FootagePerceptionRunner {
        override suspend fun run(source: Source, workDirectory: String, onProgress: (FootageProgress) -> Unit): FootageIndex =
            FootageTestKit.indexes.getValue(source.id)
    }

    @Test
    fun footageProjectGoesFromDiagnosisThroughBriefToReviewedPlan() = withVendorStandIn { url ->
        runBlocking {
            // The factory writes its model log to a fresh temporary JSONL file.
            val transports = AndroidTransportFactory(File.createTempFile("model-log", ".jsonl"), HttpClient(OkHttp))
            // No now, newID or quota is passed, so the session's defaults apply. The account
            // points at the served URL plus /v1.
            val s = FootageSession(project, MemoryProjects(), documents, MemoryBlobs(), perception, transports,
                StandInAccount("$url/v1"))
            s.start()
            val options = (s.state.value as FootageSession.State.OptionsReady).diagnosis.options
            assertEquals(listOf(6, 8), options.map { it.targetDurationSeconds })
            // Options name sources by alias, S1 and S2, not by clip ID.
            assertEquals(listOf("S1", "S2"), options[0].usesSources)

            s.chooseOption(options[0])
            val brief = (s.state.value as FootageSession.State.BriefReady).brief
            assertEquals(6, brief.targetDurationSeconds)
            // Each draft entry's sentences and shots are joined into one list: sentences 0–1 of
            // clip-a and shot 0 of clip-b.
            assertEquals(listOf("clip-a" to listOf(0, 1), "clip-b" to listOf(0)),
                brief.scriptDraft.map { it.sourceID to (it.sentences + it.shots) })

            s.approveBrief()
            val plan = (s.state.value as FootageSession.State.Ready).plan
            // The brief's draft carries through as one sentence segment and one shot segment, with
            // the clean caption style and the option's music mood.
            assertEquals(listOf("clip-a" to SegmentKind.Sentences(0, 1), "clip-b" to SegmentKind.Shots(0, 0)),
                plan.segments.map { it.sourceID to it.kind })
            assertEquals("clean" to "轻快", plan.captionStyleID to plan.musicMood)
        }
    }
}
