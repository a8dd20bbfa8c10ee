/*
 * Turns one OverlayFrame into a full-frame ARGB_8888 bitmap, or null when nothing is drawn, and
 * the caller takes ownership of any bitmap returned. paint picks one of three cases: the title
 * card, a single cue, or nothing. paintCue takes its sizes from CaptionLayout.caption and centres
 * the text with a StaticLayout. It puts the rounded backdrop behind the text and anchors both
 * above the bottom inset. paintTitle dims the whole frame and centres bold text.
 */
package dordarex.android.render

import dordarex.protocol.CaptionCue
import dordarex.protocol.CaptionStyle
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

/**
 * Paints captions and the title card onto a fresh full-frame bitmap.
 */
internal object CaptionPainter {

    /**
     * The frame to show, or null when there is nothing to draw. The bitmap is
     * full-frame; a caption leaves it transparent outside the caption box.
     */
    fun paint(
        frame: OverlayFrame,
        cues: List<CaptionCue>,
        title: String?,
        style: CaptionStyle,
        width: Int,
        height: Int,
    ): Bitmap? {
        // Returns before allocating, because Bitmap.createBitmap throws on a zero or negative
        // dimension.
        if (frame.isEmpty || width <= 0 || height <= 0) return null
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // The title takes precedence over any cue index, and a null title still dims the frame.
        if (frame.titleVisible) {
            paintTitle(canvas, title.orEmpty(), width, height)
            return bitmap
        }
        // A null index or one outside cues falls through to the nothing-drawn case.
        frame.cueIndex?.let { cues.getOrNull(it) }?.let { cue ->
            paintCue(canvas, cue.text, style, width, height)
            return bitmap
        }
        // Nothing was drawn, so the unused bitmap is freed here instead of being handed out blank.
        bitmap.recycle()
        return null
    }

    private fun paintCue(canvas: Canvas, text: String, style: CaptionStyle, width: Int, height: Int) {
        val m = CaptionLayout.caption(style, width, height)
        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = m.fontPx
            color = m.textColor
            typeface = Typeface.create(Typeface.SANS_SERIF, if (m.bold) Typeface.BOLD else Typeface.NORMAL)
            if (m.shadowRadius > 0f) {
                setShadowLayer(m.shadowRadius, 0f, m.shadowDy, CaptionLayout.argb(0.0, 0.0, 0.0, alpha = 0.8))
            }
        }
        val layout = StaticLayout.Builder
            .obtain(text, 0, text.length, paint, m.maxTextWidth.toInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .build()

        // The backdrop is sized to the longest line rather than the layout width.
        val lineWidth = (0 until layout.lineCount).maxOf { layout.getLineWidth(it) }
        // For example, with a 1000×500 frame and fontScale 0.05, fontPx is 25 and paddingH is
        // 11.25. A 400-pixel longest line gives a box 422.5 wide, whose left edge is (1000 −
        // 422.5) / 2 = 288.75.
        val boxWidth = lineWidth + 2 * m.paddingH
        val boxHeight = layout.height + 2 * m.paddingV
        val left = (width - boxWidth) / 2f
        // The box's bottom edge sits bottomInset pixels above the bottom of the frame.
        val top = height - m.bottomInset - boxHeight

        m.background?.let { bg ->
            canvas.drawRoundRect(
                RectF(left, top, left + boxWidth, top + boxHeight),
                m.cornerRadius, m.cornerRadius,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg },
            )
        }

        canvas.save()
        // layout.width is the wrap width passed to the builder, so centring it centres every
        // aligned line inside the narrower box. The paddingV offset places the first line below
        // the box's top padding.
        canvas.translate((width - layout.width) / 2f, top + m.paddingV)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun paintTitle(canvas: Canvas, text: String, width: Int, height: Int) {
        val m = CaptionLayout.title(width, height)
        // The dimming is drawn before the empty check, so an empty title still darkens the frame.
        canvas.drawColor(m.dimColor)
        if (text.isEmpty()) return

        val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = m.fontPx
            color = m.textColor
            typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        }
        val layout = StaticLayout.Builder
            .obtain(text, 0, text.length, paint, m.maxTextWidth.toInt().coerceAtLeast(1))
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setIncludePad(false)
            .build()
        canvas.save()
        // Centres the whole text block both horizontally and vertically in the frame.
        canvas.translate((width - layout.width) / 2f, (height - layout.height) / 2f)
        layout.draw(canvas)
        canvas.restore()
    }
}
