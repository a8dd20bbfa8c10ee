/*
 * Checks caption and title metrics and the overlay bitmap CaptionPainter draws, using
 * Robolectric's native graphics mode so pixels can be read back. CaptionLayout sizes text from the
 * shorter side of the frame. paint takes an OverlayFrame, the cues, optional title text, a style
 * and the frame size, and returns null when the frame has nothing to draw.
 */
package dordarex.android.render

import android.graphics.Color
import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptionPainterTest {
    private val cues = listOf(CaptionCue(0.0, 2.0, "今天天气很好"))

    @Test
    fun captionIsSizedByTheShorterSide() {
        val portrait = CaptionLayout.caption(CaptionStyle.bold, 1080, 1920)
        val landscape = CaptionLayout.caption(CaptionStyle.bold, 1920, 1080)
        // The shorter side is 1080 in both orientations, and 64.8 px is 6% of it.
        assertEquals(64.8f, portrait.fontPx, 1e-3f)
        assertEquals(portrait.fontPx, landscape.fontPx, 0f)
        // The title font, 91.8 px, is 8.5% of the same 1080.
        assertEquals(91.8f, CaptionLayout.title(1080, 1920).fontPx, 1e-3f)
        // The bar style's background is black with alpha 0x9E.
        assertEquals(0x9E000000.toInt(), CaptionLayout.caption(CaptionStyle.bar, 100, 100).background)
    }

    @Test
    fun cueIsPaintedOnAHighlightAboveTheBottomInset() {
        val bitmap = CaptionPainter.paint(OverlayFrame(false, 0, 1f), cues, null, CaptionStyle.bold, 360, 640)!!
        // The bold style puts an opaque yellow box 18% of the height above the bottom; its lower
        // padding is plain yellow.
        val m = CaptionLayout.caption(CaptionStyle.bold, 360, 640)
        // With an 18% inset on a 640 px frame, the box ends at 640 − 115.2 = 524.8, truncated to
        // 524; the sample two pixels above falls in the padding.
        val boxBottom = (640 - m.bottomInset).toInt()
        val yellow = bitmap.getPixel(180, boxBottom - 2)
        // The padding must be fully opaque with RGB 255, 232, 107.
        assertEquals(Color.argb(255, 255, 232, 107), yellow)
        // Above the box and below it the frame stays see-through.
        assertEquals(0, Color.alpha(bitmap.getPixel(180, 20)))
        assertEquals(0, Color.alpha(bitmap.getPixel(180, boxBottom + 5)))
    }

    @Test
    fun titleDimsTheWholeFrameAndEmptyFramesPaintNothing() {
        val title = CaptionPainter.paint(OverlayFrame(true, null, 1f), cues, "春游", CaptionStyle.clean, 360, 640)!!
        // A corner pixel far from any text must equal the title dim colour, which shows the
        // dimming covers the whole frame.
        assertEquals(CaptionLayout.title(360, 640).dimColor, title.getPixel(2, 2))
        // EMPTY draws nothing, even when a title is given.
        assertNull(CaptionPainter.paint(OverlayFrame.EMPTY, cues, "春游", CaptionStyle.clean, 360, 640))
        // Cue index 5 is past the single cue, so nothing is drawn.
        assertNull(CaptionPainter.paint(OverlayFrame(false, 5, 1f), cues, null, CaptionStyle.clean, 360, 640))
        // A zero width gives null rather than a bitmap.
        assertNull(CaptionPainter.paint(OverlayFrame(false, 0, 1f), cues, null, CaptionStyle.clean, 0, 640))
    }
}
