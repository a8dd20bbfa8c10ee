/*
 * Drives talk-kind projects end to end under Robolectric through the app graph. The first test
 * follows a single project through its brief, plan, revision, revert and export. The second splits
 * a project into two topics whose child projects SliceBatch cuts. graph() starts the Python
 * servers, installs the model packs and binds a custom account. importTalk seeds the media shadows
 * with a 14 s clip before import. Every server process is kept in servers and destroyed after each
 * test, and all waits use until, which runs the main looper between polls.
 */
package dordarex.android.jobs

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import dordarex.android.AppGraph
import dordarex.android.DordarexApp
import dordarex.android.net.UpdateSource
import dordarex.android.render.RenderComposition
import dordarex.android.session.ExportState
import dordarex.android.session.ModelState
import dordarex.android.session.SessionViewModel
import dordarex.android.storage.AccountSetup
import dordarex.android.storage.MediaFiles
import dordarex.android.storage.VideoImporter
import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.VendorID
import dordarex.protocol.KeyframeSampler
import dordarex.protocol.Project
import dordarex.protocol.ProjectKind
import dordarex.session.EditingSession.State
import dordarex.session.SliceBatch
import dordarex.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Jobs 6 and 7 from the project list's import on, through AppGraph, with both stand-ins running. */
@RunWith(RobolectricTestRunner::class)
class TalkJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds every process started through serve, so stop can destroy them all after each test.
     */
    private val servers = mutableListOf<Process>()

    @After
    fun stop() = servers.forEach { it.destroy() }

    /**
     * Starts the script under stubs, records the process, and returns the first line it prints as
     * the server URL.
     */
    private fun serve(script: String): String =
        ProcessBuilder("python3", "stubs/$script", "0").redirectErrorStream(true).start()
            .also { servers += it }.inputStream.bufferedReader().readLine()

    /** Waits for [done], letting the main looper run meanwhile (the test thread is the main thread). */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            // Throws IllegalStateException after 60 s. The condition is checked before each looper
            // run, so an already-true condition returns at once.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The graph with the model pack installed from the update source and a custom-vendor account
     *  against the vendor stand-in, bound as director and editor. */
    private fun graph(): AppGraph {
        AndroidKeyStoreStandIn.install()
        val graph = DordarexApp.graph(app)
        UpdateSource.setOverride(app, serve("update_source.py"))
        graph.modelSetup.start()
        // The wait ends on Ready or Failed, so a failed install is reported by the assert on the
        // next line instead of by a timeout.
        until("models") { graph.modelSetup.state.value.let { it is ModelState.Ready || it is ModelState.Failed } }
        assertEquals(ModelState.Ready, graph.modelSetup.state.value)
        // The account's text base URL points at the vendor server, with "/v1" appended to the URL
        // the server printed.
        val account = Account("standin", VendorID.CUSTOM, "本地", textBaseURL = serve("vendor.py") + "/v1")
        AccountSetup.upsert(graph.accounts, account, "sk-local")
        val bound = RoleBinding(account.id, "standin-chat-260128")
        // The same binding serves as both director and editor, and the other role bindings are
        // kept.
        graph.accounts.save(graph.accounts.accounts(), graph.accounts.bindings().copy(director = bound, editor = bound))
        return graph
    }

    /**
     * The work directory "talk" and the source name "src-a0000000" match the ids importTalk hands
     * to the importer.
     */
    private fun media(graph: AppGraph) = MediaFiles.path(graph.projects.workDirectory("talk"), "src-a0000000").path

    /** Imports a 14 s take made here (four spoken stretches) as the project list does; the
     *  platform's media shadows serve its audio track, duration, size and frames. */
    private fun importTalk(graph: AppGraph): Project {
        // The importer takes "talk" for the project and then "a0000000" for the one source; a
        // third request would make removeFirst throw.
        val ids = ArrayDeque(listOf("talk", "a0000000"))
        val media = media(graph)
        // The buffer holds 14 s × 16000 samples × 2 bytes = 448000 bytes of 16-bit mono PCM.
        val pcm = ByteBuffer.allocate(14 * 16000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 14 * 16000) {
            val t = i / 16000.0
            // The tone sounds when the time modulo 3.5 s falls in 0.5–2.5 s. That gives four 2 s
            // stretches: 0.5–2.5, 4.0–6.0, 7.5–9.5 and 11.0–13.0 s.
            val voiced = t % 3.5 in 0.5..2.5
            pcm.putShort(((if (voiced) 0.3 * sin(2 * PI * 300 * t) else 0.0) * 32767).toInt().toShort())
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(media),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1), pcm.array())
        for ((key, value) in listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to "14000",
            MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to "1080", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to "1920")) {
            // The app reads a 14 s, 1080×1920 source from these entries at the copied path.
            ShadowMediaMetadataRetriever.addMetadata(media, key, value)
        }
        // The 36×64 frame has the same 9:16 shape as the declared 1080×1920 size.
        val frame = Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        // A frame is registered at each keyframe sample time for 14 s; the test later expects 10
        // keyframes in the transcript.
        KeyframeSampler.sampleTimes(14.0).forEach { ShadowMediaMetadataRetriever.addFrame(media, (it * 1e6).toLong(), frame) }
        // The picked file's content is only copied; what the app reads back comes from the shadows
        // keyed on the destination path.
        val video = File(Files.createTempDirectory("picked").toFile(), "讲解.mp4").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        return VideoImporter(app, graph.projects, newID = { ids.removeFirst() }).import(listOf(Uri.fromFile(video)), ProjectKind.TALK)
    }

    @Test
    fun talkProjectGoesFromImportThroughBriefPlanReviseRevertToExport() {
        val graph = graph()
        val project = importTalk(graph)
        // The third argument is the tolerance, so the duration must equal 14.0 exactly.
        assertEquals(14.0, project.sources.single().duration, 0.0)
        val vm = SessionViewModel(app, project.id)
        val session = vm.session
        // Perception runs when the view model opens the project, and AwaitingGoal means it has
        // finished.
        until("perception") { session.state.value == State.AwaitingGoal || session.state.value is State.Failed }
        assertEquals(State.AwaitingGoal, session.state.value)
        val transcript = session.project.value.transcripts.getValue("src-a0000000")
        assertEquals(10, transcript.keyframes.size)

        vm.send("剪成八秒，讲清楚重点")
        until("brief") { session.state.value is State.BriefReady || session.state.value is State.Failed }
        // The spoken goal of eight seconds must become a brief target of 8.
        assertEquals(8, (session.state.value as State.BriefReady).brief.targetDurationSeconds)

        vm.approve()
        until("plan") { session.state.value is State.Ready || session.state.value is State.Failed }
        // The cast fails the test if planning ended in Failed rather than Ready.
        val first = (session.state.value as State.Ready).plan

        vm.send("改成5秒")
        // Both conditions are required: a second version must exist, and the session must have
        // left Planning.
        until("revision") { session.project.value.versions.size == 2 && session.state.value !is State.Planning }
        assertTrue((session.state.value as State.Ready).plan != first)

        vm.revert()
        // The revert is done once the state is Ready with the first plan again.
        until("revert") { (session.state.value as? State.Ready)?.plan == first }

        // The export hands the plan's Composition to Transformer, which can't finish without codecs:
        // it stops with Transformer's own error.
        until("render") { vm.render.value != null }
        val clip = RenderComposition.build(vm.render.value!!).sequences.single().editedMediaItems.last().mediaItem
        // The last clip in the composition must read the imported source file, compared by URI
        // path.
        assertEquals(File(media(graph)).toURI().path, clip.localConfiguration!!.uri.path)
        vm.export()
        // The running state is set before export() returns, so a second tap starts no second export.
        assertNotEquals(ExportState.Idle, vm.export.value)
        until("export end") { !vm.export.value.isRunning }
        val state = vm.export.value
        // The export must end as Failed with Transformer's error text, which ends in " error".
        assertTrue(state.toString(), (state as? ExportState.Failed)?.text?.endsWith(" error") == true)
    }

    @Test
    fun topicsBecomeChildProjectsThatTheSliceBatchCuts() {
        val graph = graph()
        val vm = SessionViewModel(app, importTalk(graph).id)
        until("perception") { vm.session.state.value == State.AwaitingGoal }

        // The request to cut the project into two clips should lead the director to propose topics
        // rather than a single brief.
        vm.send("切成两条")
        until("topics") { vm.session.state.value is State.TopicsReady || vm.session.state.value is State.Failed }
        val topics = (vm.session.state.value as State.TopicsReady).topics
        assertEquals(2, topics.size)

        var started = false
        // The callback fires once the batch has been created, so started turns true before the
        // cutting finishes.
        vm.approveTopics(topics) { started = true }
        until("batch start") { started }
        // The graph exposes the batch that approveTopics created, and the test reads its progress
        // flows.
        val batch = graph.activeBatch.value!!
        until("batch") { !batch.isRunning.value }
        // Both child projects must finish as Done, in topic order.
        assertEquals(List(2) { SliceBatch.Status.Done }, batch.items.value.map { it.status })
        // A finished child opens straight into its plan.
        val child = graph.talkWork(batch.items.value.first().projectID).session
        // A child's session opened from the graph must reach Ready with no further input.
        until("child") { child.state.value is State.Ready }
    }
}
