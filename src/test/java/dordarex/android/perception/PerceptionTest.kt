/*
 * Runs speech and footage perception end to end on takes made inside the test, with Robolectric's
 * media shadows in place of real decoders. take() writes a one-byte file at the path MediaFiles
 * gives for the source, then registers a 16 kHz mono PCM track for that path with
 * ShadowMediaExtractor. addFrame registers solid-colour bitmaps with ShadowMediaMetadataRetriever
 * at chosen times. The models folder holds one-byte files at four model paths plus a four-entry
 * tokens.txt. The tests check the transcript's words, pauses, speakers and keyframes; the NoSpeech
 * and ModelUnavailable errors; and shot detection with colour labels, including its whole-video
 * fallback.
 */
package dordarex.android.perception

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaFormat
import dordarex.android.storage.MediaFiles
import dordarex.footage.perception.ShotDetector
import dordarex.protocol.KeyframeSampler
import dordarex.protocol.Source
import dordarex.session.PerceptionError
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** Takes made in the test, fed through the platform's media shadows. */
@RunWith(RobolectricTestRunner::class)
class PerceptionTest {
    /**
     * Each source gets its own folder project/<id>, which is the work directory passed to run.
     */
    private val project: File = Files.createTempDirectory("project").toFile()
    private val models: File = Files.createTempDirectory("models").toFile().also { dir ->
        for (name in listOf("paraformer-zh/model.int8.onnx", "punct-ct/model.int8.onnx",
            "speaker/segmentation.int8.onnx", "speaker/embedding.onnx")) {
            // The parent folders are created first because every model name includes a subfolder.
            File(dir, name).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1))
        }
        // Each line holds a token and its id, separated by a space.
        File(dir, "paraformer-zh/tokens.txt").writeText("<blank> 0\n你 1\n好 2\n啊 3\n")
    }
    private val context = RuntimeEnvironment.getApplication()

    /** A 16 kHz mono take: 300 Hz tones over [voiced] (seconds), silence elsewhere. */
    private fun take(id: String, seconds: Double, voiced: List<ClosedFloatingPointRange<Double>>): String {
        // The file exists but holds a single byte; its audio comes from the extractor shadow,
        // which is keyed by the same absolute path.
        val file = MediaFiles.forSourceDirectory(dir(id), id).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1)) }
        // Samples at 16 kHz: 6.0 s gives 96 000 samples, and the buffer holds 192 000 bytes of
        // 16-bit PCM.
        val count = (seconds * 16000).toInt()
        val pcm = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
            val t = i / 16000.0
            // Inside a voiced range the tone peaks at 0.3 of full scale, about 9830 after scaling;
            // outside it every sample is 0.
            val level = if (voiced.any { t in it }) 0.3 * sin(2 * PI * 300 * t) else 0.0
            pcm.putShort((level * 32767).toInt().toShort())
        }
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(file.absolutePath),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 16000, 1),
            pcm.array(),
        )
        return file.absolutePath
    }

    private fun frame(color: Int): Bitmap =
        Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    /**
     * Seconds are converted to the shadow's microseconds, so 2.0 becomes 2 000 000.
     */
    private fun addFrame(path: String, time: Double, color: Int) =
        ShadowMediaMetadataRetriever.addFrame(path, (time * 1_000_000).toLong(), frame(color))

    /** The source's own folder in the project: perception's work directory. */
    private fun dir(id: String) = File(project, id).path

    /**
     * The same id fills the first two fields; the duration is in seconds.
     */
    private fun source(id: String, duration: Double) = Source(id, id, "2026-01-01T00:00:00Z", duration)

    @Test
    fun takeBecomesTranscriptWithWordsPausesAndKeyframes() = runBlocking {
        // Three one-second bursts of tone, separated by one second of silence.
        val path = take("a", 6.0, listOf(0.5..1.5, 2.5..3.5, 4.5..5.5))
        // Frames are registered at exactly the times KeyframeSampler returns, so every keyframe
        // lookup finds an image.
        KeyframeSampler.sampleTimes(6.0).forEach { addFrame(path, it, Color.GRAY) }
        val traces = mutableListOf<Map<String, Any>>()

        val transcript = AndroidPerception(context, models, onTrace = { traces += it }).run(source("a", 6.0), dir("a")) {}

        // Each burst must become one word starting at its onset, and punctuation must add a
        // closing "。".
        val spoken = transcript.words.filter { it.text != "。" }
        assertEquals(3, spoken.size)
        assertEquals(listOf(0.5, 2.5, 4.5), spoken.map { it.start })
        assertEquals("。", transcript.words.last().text)
        assertEquals(listOf("A"), transcript.speakers)
        assertTrue(transcript.pauses.any { it.start >= 1.5 && it.end <= 2.5 })
        // A 6 s take must give ten keyframes, each saved under keyframes/ in the source folder.
        assertEquals(10, transcript.keyframes.size)
        assertTrue(transcript.keyframes.all { File(dir("a"), "keyframes/${it.imagePath}").isFile })
        assertEquals(false, transcript.burnedInCaptions)
        // Only diarization and punctuation events are traced, and none of them carries an error.
        assertEquals(setOf("diarization", "punctuation"), traces.map { it["event"] }.toSet())
        assertTrue(traces.none { it.containsKey("error") })
    }

    @Test
    fun silenceIsNoSpeech() = runBlocking {
        // A take with no voiced ranges must raise NoSpeech instead of returning an empty
        // transcript.
        take("quiet", 3.0, emptyList())
        try {
            AndroidPerception(context, models).run(source("quiet", 3.0), dir("quiet")) {}
            fail("silence must not give a transcript")
        } catch (error: PerceptionError.NoSpeech) {
        }
    }

    @Test
    fun englishWithoutEnglishModelIsModelUnavailable() = runBlocking {
        take("en", 3.0, listOf(0.5..1.5))
        try {
            // The models folder has only the Chinese recogniser files, so an en-US locale must
            // fail instead of using them.
            AndroidPerception(context, models, transcriptionLocale = { "en-US" }).run(source("en", 3.0), dir("en")) {}
            fail("English must not fall back to the Chinese model")
        } catch (error: PerceptionError.ModelUnavailable) {
        }
    }

    @Test
    fun footageGetsShotsWithLabels() = runBlocking {
        val path = take("v", 4.0, emptyList())
        // Red for the first two seconds, blue after: one cut at 2.0.
        ShotDetector.sampleTimes(4.0).forEach { addFrame(path, it, if (it < 2.0) Color.RED else Color.BLUE) }

        // FootagePerception is built around an AndroidPerception on the same models.
        val index = FootagePerception(context, AndroidPerception(context, models)).run(source("v", 4.0), dir("v")) {}

        // The footage take is silent, so no transcript is attached.
        assertEquals(null, index.transcript)
        assertEquals(listOf(0.0 to 2.0, 2.0 to 4.0), index.shots.map { it.start to it.end })
        // Each shot is labelled with the colour of its frames.
        assertEquals(listOf(listOf("red"), listOf("blue")), index.shots.map { it.labels })
        // Shot image paths are relative to the source folder.
        assertTrue(index.shots.all { File(dir("v"), it.imagePath).isFile })
    }

    @Test
    fun failedShotDetectionGivesOneWholeVideoShot() = runBlocking {
        // No frame at any detection sample, only at the middle where the keyframe is taken.
        val path = take("w", 3.2, emptyList())
        addFrame(path, 1.6, Color.GREEN)

        val index = FootagePerception(context, AndroidPerception(context, models)).run(source("w", 3.2), dir("w")) {}

        // The fallback shot spans the whole 3.2 s, and its label comes from the single frame at
        // 1.6 s.
        assertEquals(listOf(0.0 to 3.2), index.shots.map { it.start to it.end })
        assertEquals(listOf("green"), index.shots.single().labels)
    }
}
