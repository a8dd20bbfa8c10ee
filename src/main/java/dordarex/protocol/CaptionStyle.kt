package dordarex.protocol

data class CaptionStyle(
    val id: String,
    val fontScale: Double,
    val fontWeightBold: Boolean,
    val textColor: Rgb,
    val background: Background,
    val bottomInset: Double,
    val shadow: Boolean,
) {
    enum class Background { NONE, BAR, HIGHLIGHT }

    data class Rgb(val r: Double, val g: Double, val b: Double)

    companion object {
        val clean = CaptionStyle("clean", 0.048, true, Rgb(1.0, 1.0, 1.0), Background.NONE, 0.16, true)
        val bar = CaptionStyle("bar", 0.046, true, Rgb(1.0, 1.0, 1.0), Background.BAR, 0.16, false)
        val bold = CaptionStyle("bold", 0.060, true, Rgb(0.12, 0.11, 0.10), Background.HIGHLIGHT, 0.18, false)

        /**
         * Lookups scan this list, so a preset missing here is unreachable by id.
         */
        val all = listOf(clean, bar, bold)
        val ids: Set<String> = all.map { it.id }.toSet()

        /**
         * Unknown ids fall back to clean instead of failing, so lookups never return null; "none"
         * keeps its id, which RenderPlan reads to hide the captions.
         */
        fun named(id: String): CaptionStyle =
            all.firstOrNull { it.id == id } ?: if (id == "none") clean.copy(id = id) else clean
    }
}
