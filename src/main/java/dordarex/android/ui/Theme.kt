/*
 * Supplies the serif script font and a light Material 3 color scheme built mostly from the Ink
 * palette, then wraps content in MaterialTheme.
 */
package dordarex.android.ui

import dordarex.android.R
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** Serif face for script text, loaded from res/font. */
val scriptFont: FontFamily = FontFamily(
    Font(R.font.noto_serif_sc_regular),
)

/**
 * Content drawn inside this wrapper picks up the scheme below through MaterialTheme.
 */
@Composable
fun DordarexTheme(content: @Composable () -> Unit) {
    // Ink.redPen serves as both secondary and error. The surfaceVariant and surface container
    // tones are literal colors rather than Ink values.
    val scheme = lightColorScheme(
        primary = Ink.ink,
        onPrimary = Ink.paper,
        secondary = Ink.redPen,
        onSecondary = Ink.paper,
        background = Ink.paper,
        onBackground = Ink.ink,
        surface = Ink.paper,
        onSurface = Ink.ink,
        surfaceVariant = Color(0xFFF1EEE6),
        onSurfaceVariant = Ink.inkMuted,
        surfaceContainer = Color(0xFFF5F2EB),
        surfaceContainerLow = Color(0xFFF8F6F0),
        surfaceContainerHigh = Color(0xFFF1EEE6),
        surfaceContainerHighest = Color(0xFFEDE9E0),
        error = Ink.redPen,
        onError = Ink.paper,
        outline = Ink.rule,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
