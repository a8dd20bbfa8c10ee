package dordarex.android.perception

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import dordarex.footage.perception.ShotDetector

/**
 * Samples a video for [ShotDetector]: small frames at the detector's rate, a histogram each,
 * the distance between neighbours, and from those the shot ranges.
 */
object ShotFrames {

    class Detected(
        val ranges: List<ShotDetector.Range>,
        /** Frames actually read. */
        val frames: Int,
        val samplesPerSecond: Double,
        /** Time the detection took. */
        val seconds: Double,
    )

    fun detect(path: String, duration: Double, settings: ShotDetector.Settings = ShotDetector.Settings()): Detected {
        val started = System.nanoTime()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val histograms = ShotDetector.sampleTimes(duration, settings).map { time ->
                retriever.getFrameAtTime((time * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST)
                    ?.let { histogram(it, settings.decodeWidth) }
            }
            if (histograms.all { it == null }) error("读不到画面")
            // An unreadable sample counts as no change on either side of it.
            val distances = histograms.zipWithNext { a, b -> if (a != null && b != null) ShotDetector.chiSquare(a, b) else 0.0 }
            val ranges = ShotDetector.boundaries(distances, 1.0 / settings.samplesPerSecond, duration, settings)
            return Detected(ranges, histograms.count { it != null }, settings.samplesPerSecond, (System.nanoTime() - started) / 1e9)
        } finally {
            retriever.release()
        }
    }

    /** Frames are fitted into a width × 2·width box before the histogram. */
    private fun histogram(frame: Bitmap, width: Int): FloatArray {
        val scale = minOf(width.toDouble() / frame.width, 2.0 * width / frame.height, 1.0)
        val w = (frame.width * scale).toInt().coerceAtLeast(1)
        val h = (frame.height * scale).toInt().coerceAtLeast(1)
        val small = Bitmap.createScaledBitmap(frame, w, h, true)
        val pixels = IntArray(w * h)
        small.getPixels(pixels, 0, w, 0, 0, w, h)
        return ShotDetector.histogram(pixels)
    }
}
