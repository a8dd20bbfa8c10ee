package dordarex.android.render

/** Visual metrics for one caption render. */
data class CaptionMetrics(
    val fontPx: Float,
    val maxTextWidth: Float,
    val paddingH: Float,
    val paddingV: Float,
    val bottomInset: Float,
    val cornerRadius: Float,
    /** `null` = no backdrop at all. */
    val background: Int?,
    val shadowRadius: Float,
    val shadowDy: Float,
    val textColor: Int,
    val bold: Boolean,
)
