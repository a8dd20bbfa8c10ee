/*
 * Draws a full-screen onboarding flow: a horizontal pager of pages from OnboardingPage.all(), a
 * skip action at the top, position dots and a bottom button that either advances or finishes.
 * OnboardingScreen owns the pager state and hands each page to OnboardingPageView, which shows a
 * cover image or a large glyph, then a title, detail text and an optional help link. glyphSize
 * picks a glyph's font size from its length, and glyph chooses between two strings by
 * Copy.language. Skip, system back and the last-page button all leave through the same onFinish
 * callback.
 */
package dordarex.android.ui

import dordarex.android.R
import dordarex.android.storage.HelpLink
import dordarex.protocol.Copy
import dordarex.protocol.localized
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Onboarding pager.  [onFinish] is called on skip, on back, or from the
 * button on the last page.
 */
@Composable
fun OnboardingScreen(onFinish: () -> Unit) {
    // Remembered so the page list is built once and keeps the same indices for the pager, the dots
    // and the page lookups across recompositions.
    val pages = remember { OnboardingPage.all() }
    // The page count comes from the remembered list; currentPage from this state drives isLast,
    // the active dot and the button label.
    val pager = rememberPagerState { pages.size }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from currentPage; with four pages lastIndex is 3, so only
    // page 3 counts as last.
    val isLast = pager.currentPage == pages.lastIndex

    // Back finishes onboarding from any page instead of stepping to the previous page.
    BackHandler(onBack = onFinish)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Ink.paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top menu
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // On the last page the skip button gives way to a 40dp spacer, the minimum height of a
            // Material 3 TextButton, so the top row keeps its height and the pager below does not
            // shift.
            if (!isLast) {
                TextButton(onClick = onFinish, content = OnboardingScreenSingletons.skipButton)
            } else {
                Spacer(Modifier.height(40.dp))
            }
        }

        // weight(1f) gives the pager whatever height is left after the top row, the dots and the
        // button.
        HorizontalPager(
            state = pager,
            modifier = Modifier.weight(1f),
        ) { index ->
            OnboardingPageView(pages[index])
        }

        // Dots
        Row(
            Modifier.fillMaxWidth().padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        ) {
            // One dot per page; only the dot whose index equals currentPage is filled with
            // Ink.ink, the rest use Ink.rule.
            repeat(pages.size) { i ->
                Box(
                    modifier = Modifier
                        .size(6.dp)
                        .background(
                            if (i == pager.currentPage) Ink.ink else Ink.rule,
                            CircleShape,
                        ),
                )
            }
        }

        // Bottom CTA
        Button(
            onClick = {
                if (isLast) onFinish()
                else scope.launch {
                    // animateScrollToPage suspends, so it runs in the composition's coroutine
                    // scope; this branch only runs when not on the last page, so currentPage + 1
                    // stays in range, e.g. page 1 of 4 animates to page 2.
                    pager.animateScrollToPage(pager.currentPage + 1)
                }
            },
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .widthIn(max = 320.dp)
                .fillMaxWidth()
                .padding(horizontal = 32.dp)
                .padding(bottom = 28.dp),
            shape = RoundedCornerShape(6.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Ink.ink,
                contentColor = Ink.paper,
            ),
        ) {
            // The label text switches on the last page and is passed through localized before
            // display.
            Text(localized(if (isLast) "开始" else "下一步"), fontSize = 16.sp)
        }
    }
}

@Composable
private fun OnboardingPageView(page: OnboardingPage) {
    // Read here during composition because the clickable lambda below runs later, outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(
            16.dp, Alignment.CenterVertically,
        ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null glyph means the bundled cover drawable is shown; otherwise the glyph is drawn in
        // a box of the same 180dp height, so titles line up across pages.
        if (page.glyph == null) {
            Image(
                painter = painterResource(R.drawable.cover),
                contentDescription = null,
                modifier = Modifier
                    .widthIn(max = 260.dp)
                    .fillMaxWidth()
                    .height(180.dp),
            )
        } else {
            Box(
                modifier = Modifier.height(180.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = page.glyph,
                    color = Ink.redPen,
                    fontFamily = scriptFont,
                    fontSize = glyphSize(page.glyph),
                )
            }
        }
        Text(
            text = page.title,
            color = Ink.ink,
            fontFamily = scriptFont,
            fontSize = 28.sp,
            lineHeight = 36.sp,
            textAlign = TextAlign.Center,
        )
        Text(
            text = page.detail,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            color = Ink.inkMuted,
            textAlign = TextAlign.Center,
        )
        // The link is shown only when both title and URL are present; checking both lets them be
        // used as non-null below.
        if (page.linkTitle != null && page.linkURL != null) {
            Text(
                text = page.linkTitle,
                color = Ink.redPen,
                fontSize = 14.sp,
                modifier = Modifier
                    .clickable { HelpLink.open(context, page.linkURL) }
                    .padding(8.dp),
            )
        }
    }
}

/**
 * Returns zh only when Copy.language is exactly "zh"; any other language falls back to en.
 */
fun glyph(zh: String, en: String): String = if (Copy.language == "zh") zh else en

// Single characters are drawn larger than multi-character glyphs.
fun glyphSize(glyph: String): TextUnit = (if (glyph.length == 1) 72 else 44).sp
