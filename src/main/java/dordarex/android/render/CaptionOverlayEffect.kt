package dordarex.android.render

import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import android.graphics.Bitmap
import androidx.media3.common.OverlaySettings
import androidx.media3.common.VideoFrameProcessingException
import androidx.media3.common.util.Size
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.BitmapOverlay
import androidx.media3.effect.StaticOverlaySettings

/**
 * Draws captions and the title card onto each composited frame.
 *
 * Timing is read off the presentation time through the [OverlayTimeline].
 * The caption bitmap is repainted only when the frame's key changes; other
 * frames reuse the last paint.
 */
@UnstableApi
internal class CaptionOverlayEffect(
    private val timeline: OverlayTimeline,
    private val cues: List<CaptionCue>,
    private val title: String?,
    private val style: CaptionStyle,
) : BitmapOverlay() {

    /**
     * These stay 0 until configure runs, and the painter returns null for a zero size, which shows
     * the empty bitmap.
     */
    private var width = 0
    private var height = 0

    /** Key of the last painted frame; null before the first paint. */
    private var lastKey: Pair<Boolean, Int?>? = null
    private var lastBitmap: Bitmap? = null

    /** Media3 always wants a bitmap, even when it has nothing to show. */
    private val empty by lazy { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888) }

    override fun configure(videoSize: Size) {
        super.configure(videoSize)
        width = videoSize.width
        height = videoSize.height
    }

    override fun getBitmap(presentationTimeUs: Long): Bitmap {
        // Presentation time is in microseconds, but the timeline takes seconds.
        val frame = timeline.frame(presentationTimeUs / 1_000_000.0)
        // An empty frame leaves lastKey and lastBitmap untouched, so a caption that returns with
        // the same key is not repainted.
        if (frame.isEmpty) return empty

        // The null check forces a repaint after release even when the key is unchanged.
        if (frame.key != lastKey || lastBitmap == null) {
            val fresh = CaptionPainter.paint(frame, cues, title, style, width, height) ?: empty
            // The old bitmap goes away only once the new one exists, so a frame is
            // never handed a recycled bitmap.
            val old = lastBitmap
            lastBitmap = fresh
            lastKey = frame.key
            // The shared empty bitmap is never recycled, because every later empty frame still
            // returns it.
            if (old != null && old !== empty) old.recycle()
        }
        return lastBitmap!!
    }

    /**
     * Alpha is read per frame, so fades change opacity without repainting the bitmap.
     */
    override fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings =
        StaticOverlaySettings.Builder()
            .setAlphaScale(timeline.frame(presentationTimeUs / 1_000_000.0).alpha)
            .build()

    @UnstableApi
    @Throws(VideoFrameProcessingException::class)
    override fun release() {
        super.release()
        lastBitmap?.takeIf { it !== empty }?.recycle()
        lastBitmap = null
    }
}
