/*
 * Keeps the skip button's label as one RowScope composable held by an object, which gives callers
 * the same lambda instance on every recomposition.
 */
package dordarex.android.ui

import dordarex.protocol.localized
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** Stable lambdas for OnboardingScreen. */
internal object OnboardingScreenSingletons {
    val skipButton: @Composable RowScope.() -> Unit = {
        Text(
                text = localized("跳过"),
                color = Ink.inkMuted,
                fontSize = 14.sp
        )
    }
}
