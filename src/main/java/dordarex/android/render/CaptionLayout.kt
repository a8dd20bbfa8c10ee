package dordarex.android.render

import dordarex.protocol.CaptionStyle
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Maps a [CaptionStyle] to screen-space pixel metrics. Pure — no buffers, no
 * GL.
 *
 * **Design rule:** the caption font is sized relative to the **shorter**
 * screen side, never the longer, so text comes out at a similar size on
 * portrait and landscape output.
 */
internal object CaptionLayout {

    fun caption(style: CaptionStyle, width: Int, height: Int): CaptionMetrics {
        // Sizing by the shorter side keeps caption size the same in portrait and landscape. For
        // example, a fontScale of 0.05 on 1080x1920 gives 54 px either way.
        val short = min(width, height)
        val fontPx = (short * style.fontScale).toFloat()
        return CaptionMetrics(
            fontPx = fontPx,
            maxTextWidth = width * 0.86f,
            paddingH = fontPx * 0.45f,
            paddingV = fontPx * 0.225f,
            bottomInset = (height * style.bottomInset).toFloat(),
            cornerRadius = when (style.background) {
                CaptionStyle.Background.NONE -> 0f
                CaptionStyle.Background.BAR -> fontPx * 0.25f
                CaptionStyle.Background.HIGHLIGHT -> fontPx * 0.12f
            },
            background = when (style.background) {
                CaptionStyle.Background.NONE -> null
                CaptionStyle.Background.BAR -> argb(0.0, 0.0, 0.0, alpha = 0.62)
                // An opaque yellow marker behind the cue text.
                CaptionStyle.Background.HIGHLIGHT -> argb(1.0, 0.91, 0.42)
            },
            shadowRadius = if (style.shadow) fontPx * 0.08f else 0f,
            shadowDy = if (style.shadow) fontPx * 0.04f else 0f,
            textColor = argb(style.textColor),
            bold = style.fontWeightBold,
        )
    }

    /**
     * The title font is 8.5% of the shorter side, so a 1080-wide portrait frame gets 91.8 px.
     */
    fun title(width: Int, height: Int): TitleMetrics = TitleMetrics(
        fontPx = min(width, height) * 0.085f,
        maxTextWidth = width * 0.80f,
        dimColor = argb(0.0, 0.0, 0.0, alpha = 0.55),
        textColor = argb(1.0, 1.0, 1.0),
    )

    // ARGB_8888 channel order.
    fun argb(rgb: CaptionStyle.Rgb, alpha: Double = 1.0): Int = argb(rgb.r, rgb.g, rgb.b, alpha)

    fun argb(r: Double, g: Double, b: Double, alpha: Double = 1.0): Int {
        // Channels outside 0..1 are clamped, so 1.2 becomes 255 and -0.1 becomes 0. An alpha of
        // 0.62 gives 158.1, which rounds to 158.
        fun ch(v: Double) = (v * 255).roundToInt().coerceIn(0, 255)
        // An alpha of 128 or more sets the sign bit, so opaque colours are negative Ints.
        return (ch(alpha) shl 24) or (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }
}
