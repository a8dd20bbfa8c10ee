package dordarex.android.ui

import androidx.compose.ui.graphics.Color

/** "Ink on Paper" palette: warm cream paper, deep ink, one red pen. */
object Ink {
    /**
     * Values are ARGB hex; the leading FF keeps every color fully opaque.
     */
    val paper = Color(0xFFFBF9F4)      // warm cream
    val ink = Color(0xFF1E1C1A)        // deep ink
    val inkMuted = Color(0xFF6F6A62)   // secondary ink
    val highlighter = Color(0xFFFFE86B)
    val redPen = Color(0xFFC4342B)
    val player = Color(0xFF0F0E0D)
    val rule = Color(0xFFD9D4C8)
    val paperDeep = Color(0xFFF0EBE0)
}
