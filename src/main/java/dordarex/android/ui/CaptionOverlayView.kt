package dordarex.android.ui

import dordarex.android.render.CaptionPainter
import dordarex.android.render.PreviewOverlay
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

/**
 * Real-time preview caption/title overlay as a transparent Compose layer,
 * painted by [CaptionPainter] for the frame at [currentTime].
 */
@Composable
fun CaptionOverlayView(
    overlay: PreviewOverlay,
    currentTime: Double,
    modifier: Modifier = Modifier
) {
    val frame = overlay.timeline.frame(currentTime)
    // An empty frame returns before composing anything, so times with no caption or title add no
    // layer and paint no bitmap.
    if (frame.isEmpty) return
    // The constraints give the pixel size that the bitmap is painted at.
    BoxWithConstraints(modifier) {
        // repaint only when the overlay, the frame key or the available size changes
        val bmp = remember(overlay, frame.key, constraints.maxWidth, constraints.maxHeight) {
            CaptionPainter.paint(frame, overlay.overlayCues, overlay.title, overlay.style,
                constraints.maxWidth, constraints.maxHeight)
        }
        // A null bitmap from the painter draws nothing.
        bmp?.let {
            // Alpha is applied at draw time and is not a remember key, so a fade changes opacity
            // without repainting the bitmap.
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize().alpha(frame.alpha),
                contentScale = ContentScale.FillBounds
            )
        }
    }
}
