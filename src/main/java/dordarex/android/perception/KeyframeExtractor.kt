package dordarex.android.perception

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import dordarex.protocol.Keyframe
import java.io.File

/**
 * Cuts frames at the asked times out of a video and writes them as `kf-N.jpg` (N from 1, the
 * position of the time in the request). A time whose frame can't be read is skipped.
 */
object KeyframeExtractor {

    fun extract(
        path: String,
        times: List<Double>,
        directory: File,
        maxDimension: Int = 1024,
        /** Longest edge of the bitmap handed to [onDecodedFrame]. */
        bitmapMaxEdge: Int = maxDimension,
        /** (frames done, frames asked), after each asked time. */
        onFrame: (Int, Int) -> Unit = { _, _ -> },
        /** (asked time, decoded frame), for each frame that was written. */
        onDecodedFrame: (Double, Bitmap) -> Unit = { _, _ -> },
    ): List<Keyframe> {
        directory.mkdirs()
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            val keyframes = ArrayList<Keyframe>()
            times.forEachIndexed { i, time ->
                val frame = retriever.getFrameAtTime(
                    (time * 1_000_000).toLong(), MediaMetadataRetriever.OPTION_CLOSEST,
                )
                if (frame != null) {
                    val image = fit(frame, maxDimension)
                    val name = "kf-${i + 1}.jpg"
                    File(directory, name).outputStream().use {
                        image.compress(Bitmap.CompressFormat.JPEG, 85, it)
                    }
                    keyframes += Keyframe(time, name)
                    onDecodedFrame(time, fit(image, bitmapMaxEdge))
                }
                onFrame(i + 1, times.size)
            }
            return keyframes
        } finally {
            retriever.release()
        }
    }

    /** Scales down so the longest edge is at most [maxEdge]; smaller frames stay as they are. */
    private fun fit(frame: Bitmap, maxEdge: Int): Bitmap {
        val longest = maxOf(frame.width, frame.height)
        if (longest <= maxEdge) return frame
        val scale = maxEdge.toDouble() / longest
        return Bitmap.createScaledBitmap(
            frame,
            (frame.width * scale).toInt().coerceAtLeast(1),
            (frame.height * scale).toInt().coerceAtLeast(1),
            true,
        )
    }
}
