package dordarex.android.perception

import android.graphics.Bitmap
import kotlin.math.roundToInt

/**
 * Whether burned-in captions on this video sit on a bright backdrop, measured from
 * the already-extracted frames as the mean luma of the lower caption band.
 */
object CaptionBackdrop {

    /** Caption band as fractions of the frame height, measured from the bottom. */
    val band: ClosedFloatingPointRange<Double> = 0.12..0.3

    const val sampleSize = 32
    const val brightLuma = 0.60

    /** Mean Rec. 709 luma (0..1) over the caption band of a [size]x[size] grid. */
    fun bandLuma(pixels: IntArray, size: Int = sampleSize): Double {
        // With size 32: top = round(0.7*32) = 22 and bottom = round(0.88*32) = 28. That is 6 rows
        // of 32, or 192 pixels. The pixels array must hold size*size entries.
        val top = ((1.0 - band.endInclusive) * size).roundToInt()
        val bottom = ((1.0 - band.start) * size).roundToInt()
        var sum = 0.0
        for (row in top until bottom) {
            for (col in 0 until size) {
                val px = pixels[row * size + col]
                // Pixels are packed ARGB. Alpha is ignored, and the RGB weights sum to 1.
                sum += 0.2126 * ((px shr 16) and 0xFF) +
                    0.7152 * ((px shr 8) and 0xFF) +
                    0.0722 * (px and 0xFF)
            }
        }
        // Dividing by 255 brings the mean into 0..1, so it can be compared with brightLuma.
        return sum / ((bottom - top) * size) / 255.0
    }

    fun bandLuma(frame: Bitmap): Double {
        val small = Bitmap.createScaledBitmap(frame, sampleSize, sampleSize, true)
        return try {
            val pixels = IntArray(sampleSize * sampleSize)
            small.getPixels(pixels, 0, sampleSize, 0, 0, sampleSize, sampleSize)
            bandLuma(pixels)
        } finally {
            // createScaledBitmap can hand back the input itself when it is already 32x32.
            // Recycling that would destroy the caller's frame.
            if (small !== frame) small.recycle()
        }
    }

    /** Time-stamped luma samples -> true when at least half of the middle samples
     *  reach [brightLuma]. */
    fun isBright(frames: List<Pair<Double, Double>>, duration: Double): Boolean {
        if (duration <= 0 || frames.isEmpty()) return false
        val middle = CaptionBand.middle(frames, duration)
        // If middle is empty, 0/0 gives NaN, which compares false, so the backdrop reads as not
        // bright.
        return middle.count { it >= brightLuma }.toDouble() / middle.size >= 0.5
    }

    class Collector(private val duration: Double) {
        private val measured = ArrayList<Pair<Double, Double>>()

        fun offer(time: Double, frame: Bitmap) {
            // A corrupt grab must not halt a job: 0.0 reads as "dark".
            measured += time to (try { bandLuma(frame) } catch (_: Exception) { 0.0 })
        }

        fun result(): Boolean = isBright(measured, duration)
    }
}
