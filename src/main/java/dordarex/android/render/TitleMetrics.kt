package dordarex.android.render

/** Visual metrics for the title card. */
data class TitleMetrics(
    val fontPx: Float,
    val maxTextWidth: Float,
    /** Drawn over the whole frame behind the title text. */
    val dimColor: Int,
    val textColor: Int,
)
