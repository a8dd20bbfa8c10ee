/*
 * Drives a footage-kind project end to end under Robolectric through the app's own graph. A Python
 * update server process supplies the model packs, and withVendorStandIn supplies the vendor URL
 * for chat. feed seeds the platform media shadows with metadata, frames and PCM for two clips
 * before import. The test then steps the view model through diagnosis, option choice, brief
 * approval, planning, a revision, a revert and export. Every wait goes through await, which runs
 * the main looper between polls, so coroutines posted to the main thread make progress while the
 * test thread waits.
 */
package dordarex.android.jobs

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import dordarex.android.DordarexApp
import dordarex.android.net.UpdateSource
import dordarex.android.session.ExportState
import dordarex.android.session.FootageViewModel
import dordarex.android.session.ModelState
import dordarex.android.storage.AccountForm
import dordarex.android.storage.AccountSetup
import dordarex.android.storage.MediaFiles
import dordarex.android.storage.VideoImporter
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.VendorID
import dordarex.brain.withVendorStandIn
import dordarex.footage.perception.ShotDetector
import dordarex.footage.session.FootageSession.State
import dordarex.protocol.ProjectKind
import dordarex.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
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

/** Job 8: a vlog project from import to export, through the app's own graph and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class FootageJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Waits (running the main looper) until [get] gives a value. */
    private fun <T : Any> await(what: String, get: () -> T?): T {
        // Polls for at most 60 s, sleeping 20 ms between tries. It returns the first non-null
        // value, or throws an AssertionError that names what it was waiting for.
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            // Runs every task queued on the main looper before each check; without this, work
            // posted to Main would never run, because this thread is the one waiting.
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    /** A 4 s take as the platform's media shadows serve it: two colours, two shots, speech if [voiced]. */
    private fun feed(path: String, colours: List<Int>, voiced: Boolean) {
        // The duration is given in milliseconds: "4000" is read as a 4.0 s source, which the
        // assertion after import checks.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36")
        (ShotDetector.sampleTimes(4.0) + listOf(1.0, 3.0)).forEach { t ->
            val frame = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(colours[if (t < 2.0) 0 else 1]) }
            // Times are converted to microseconds, so t = 1.0 becomes 1_000_000. Frames before 2.0
            // s get the first colour and later frames the second, so the detector sees one cut at
            // 2 s. The extra frames at 1.0 and 3.0 give each shot a frame at its middle.
            ShadowMediaMetadataRetriever.addFrame(path, (t * 1_000_000).toLong(), frame)
        }
        // An unvoiced clip gets no audio track at all, so only clip0001 is expected to yield
        // words.
        if (!voiced) return
        // The buffer holds 4 s × 16000 samples × 2 bytes = 128000 bytes of little-endian 16-bit
        // mono PCM.
        val pcm = ByteBuffer.allocate(4 * 16000 * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 4 * 16000) {
            val t = i / 16000.0
            // A 300 Hz sine at 0.3 of full scale plays from 0.5 s to 1.5 s, with silence
            // elsewhere, which gives the transcription one short voiced stretch.
            pcm.putShort((if (t in 0.5..1.5) 0.3 * sin(2 * PI * 300 * t) * 32767 else 0.0).toInt().toShort())
        }
        // The raw PCM bytes are registered under the clip's path with a 16 kHz mono format, so the
        // extractor serves them when the app reads that file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1), pcm.array())
    }

    /**
     * Starts the update server script, passes the first line of its output (stderr is merged into
     * it) to body as the URL, and destroys the process even if body throws.
     */
    private fun <T> withUpdateSource(body: (String) -> T): T {
        val process = ProcessBuilder("python3", "stubs/update_source.py", "0").redirectErrorStream(true).start()
        try {
            return body(process.inputStream.bufferedReader().readLine())
        } finally {
            process.destroy()
        }
    }

    @Test
    fun footageProjectGoesFromImportThroughDiagnosisPlanAndRevisionToExport() = withUpdateSource { updates ->
        withVendorStandIn { vendor ->
            AndroidKeyStoreStandIn.install()
            val graph = DordarexApp.graph(app)
            // Settings: the update source, then the custom vendor's account bound as director and editor.
            UpdateSource.setOverride(app, updates)
            graph.startRequiredDownloads()
            // The wait ends on Failed too, so a failed download shows up as an assertion mismatch
            // on the next line rather than as a 60 s timeout.
            await("models") { graph.requiredModels.value.takeIf { it is ModelState.Ready || it is ModelState.Failed } }
            assertEquals(ModelState.Ready, graph.requiredModels.value)
            val form = AccountForm.forNew(VendorID.CUSTOM, "local").copy(key = "sk-local", baseURLText = "$vendor/v1")
            // The account is saved through the same path the account screen uses, with the base
            // URL taken from the form text.
            AccountSetup.upsert(graph.accounts, form.applyBaseURL(), form.key, form.isNew)
            val binding = RoleBinding("local", "standin-chat-260128")
            // The same account and model are bound to both the director and editor roles, and the
            // other bindings are kept.
            graph.accounts.save(graph.accounts.accounts(), graph.accounts.bindings().copy(director = binding, editor = binding))

            // The project list's import, with ids fixed so the shadows know the copied file.
            val picked = listOf("海边", "山路").map { File(app.cacheDir, "$it.mp4").apply { writeBytes(ByteArray(64)) } }
            // The importer draws ids from this iterator: "trip" for the project, then one per
            // picked file. The paths seeded below only match if it takes them in that order.
            val ids = listOf("trip", "clip0001", "clip0002").iterator()
            val work = graph.projects.workDirectory("trip")
            // The shadows are seeded before import, at the paths the copies will have, so the
            // importer's duration read already sees 4 s.
            feed(MediaFiles.path(work, "src-clip0001").absolutePath, listOf(Color.RED, Color.BLUE), voiced = true)
            feed(MediaFiles.path(work, "src-clip0002").absolutePath, listOf(Color.GREEN, Color.YELLOW), voiced = false)
            val project = VideoImporter(app, graph.projects, newID = ids::next).import(picked.map(Uri::fromFile), ProjectKind.FOOTAGE)
            assertEquals(listOf(4.0, 4.0), project.sources.map { it.duration })

            val vm = FootageViewModel(app, project.id)
            val options = await("diagnosis") {
                // A Failed state throws at once with the session's message instead of waiting out
                // the timeout.
                when (val s = vm.session.state.value) { is State.Failed -> throw AssertionError(s.message); is State.OptionsReady -> s; else -> null }
            }.diagnosis.options
            val index = vm.session.document.value.indexes.getValue("src-clip0001")
            // The shot bounds follow the colour change that feed placed at 2 s.
            assertEquals(listOf(0.0 to 2.0, 2.0 to 4.0), index.shots.map { it.start to it.end })
            // Each shot's label matches the colour its frames were filled with, red then blue for
            // clip0001.
            assertEquals(listOf(listOf("red"), listOf("blue")), index.shots.map { it.labels })
            // The voiced stretch from 0.5 s to 1.5 s must produce at least one transcribed word.
            assertTrue(index.transcript!!.words.isNotEmpty())

            // Picking the first diagnosis option moves the session to a brief that waits for
            // approval.
            vm.chooseOption(options.first())
            await("brief") { vm.session.state.value as? State.BriefReady }
            vm.approve()
            val first = await("plan") { vm.session.state.value as? State.Ready }.plan
            // The render plan is published separately from the Ready state, so it is awaited on
            // its own.
            val render = await("render plan") { vm.render.value }
            assertTrue(render.segments.isNotEmpty())

            // A rework goes back to the editor and makes a second version; revert returns to the first.
            vm.send("再长一点")
            // The follow-up message goes to the editor and must add a second version to the
            // document.
            val versions = await("revision") { vm.session.document.value.versions.takeIf { it.size == 2 } }
            assertNotEquals(first, versions[1].plan)
            // The test waits for the state to show the revised plan too, because the document can
            // gain the version before the session becomes Ready with it.
            await("revised plan") { (vm.session.state.value as? State.Ready)?.takeIf { it.plan == versions[1].plan } }
            vm.revert()
            await("revert") { (vm.session.state.value as? State.Ready)?.plan?.takeIf { it == first } }
            // The revert also moves the document's current version pointer back to the first
            // version.
            assertEquals(versions[0].id, vm.session.document.value.currentVersionID)

            // Export is offered once a render plan exists again: the revision's Planning state
            // cleared it, and a revert that comes quickly can cancel the revised plan's build.
            await("render after revert") { vm.render.value }
            vm.export()
            // Transformer takes the composition; under Robolectric it has no codecs, so it stops with
            // its own ExportException ("Asset loader error" or "Muxer error", whichever comes first).
            val ended = await("export") { vm.export.value.takeIf { !it.isRunning && it != ExportState.Idle } }
            // The export must end as Failed with Transformer's error text, which ends in " error";
            // Idle or still running would fail here.
            assertTrue(ended.toString(), ended is ExportState.Failed && ended.text.endsWith(" error"))
        }
    }
}
