/*
 * Decides whether a video shows a caption band burned into its frames by running ML Kit's Chinese
 * text recognizer on bitmaps and passing each text line's box, scaled to fractions of the frame
 * size, to CaptionBand. A single frame goes through hasCaptionBand, which opens and closes a
 * recognizer per call. Collector instead keeps one recognizer across its offers and records a
 * time-stamped verdict for each frame. Its result() then closes that recognizer and lets
 * CaptionBand pick samples and decide. OCR failures count as no caption band.
 */
package dordarex.android.perception

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

/**
 * Judges whether frames carry a burned-in caption band, using ML Kit's Chinese text
 * recognizer.
 */
class BurnedInCaptionDetector(context: Context) {

    private val app = context.applicationContext

    /**
     * Incremental: offer samples one at a time so each frame is OCR'd as it is
     * extracted instead of holding every bitmap at once.
     */
    fun collector(
        duration: Double,
        settings: CaptionBand.Settings = CaptionBand.Settings(),
    ) = Collector(duration, settings)

    fun hasCaptionBand(
        frame: Bitmap,
        settings: CaptionBand.Settings = CaptionBand.Settings(),
    ): Boolean {
        // Declared outside the try so finally can close it even when recognition throws; it stays
        // null if getClient itself fails.
        var recognizer: TextRecognizer? = null
        return try {
            recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
            hasCaptionBand(recognizer, frame, settings)
        } catch (_: Exception) {
            // Never halt a job on an OCR failure.
            false
        } finally {
            recognizer?.close()
        }
    }

    private fun hasCaptionBand(
        recognizer: TextRecognizer,
        frame: Bitmap,
        settings: CaptionBand.Settings,
    ): Boolean {
        val image = InputImage.fromBitmap(frame, 0)
        // Tasks.await blocks the calling thread until recognition completes.
        val text = Tasks.await(recognizer.process(image))
        val w = frame.width.toDouble()
        val h = frame.height.toDouble()
        // Lines without a bounding box are dropped; for example, a line spanning x 0..540 on a
        // 1080-wide frame becomes left 0.0 and right 0.5.
        val boxes = text.textBlocks.flatMap { it.lines }.mapNotNull { line ->
            val r = line.boundingBox ?: return@mapNotNull null
            CaptionBand.Box(
                r.left / w,
                r.top / h,
                r.right / w,
                r.bottom / h,
                line.confidence.toDouble(),
            )
        }
        return CaptionBand.classify(boxes, settings)
    }

    inner class Collector(
        private val duration: Double,
        private val settings: CaptionBand.Settings = CaptionBand.Settings(),
    ) {
        private val judged = ArrayList<Pair<Double, Boolean>>()
        /**
         * If creating the recognizer fails, it is left null and every offer records false.
         */
        private val recognizer = try {
            TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
        } catch (_: Exception) {
            null
        }

        fun offer(time: Double, frame: Bitmap) {
            val present = try {
                recognizer?.let { hasCaptionBand(it, frame, settings) } ?: false
            } catch (_: Exception) {
                false
            }
            judged += time to present
        }

        fun result(): Boolean {
            recognizer?.close()
            // A zero or negative duration, or no offers at all, yields false without consulting
            // CaptionBand.
            if (duration <= 0 || judged.isEmpty()) return false
            // The returned indices point into judged, since the times are passed in the same order
            // they were offered.
            val indices = CaptionBand.sampled(
                judged.map { it.first },
                duration,
            )
            val presence = indices.map { judged[it].second }
            // The decision gets the count of frames showing a band and the number of sampled
            // frames.
            return CaptionBand.decide(
                presence.count { it },
                presence.size,
                settings,
            )
        }
    }
}
