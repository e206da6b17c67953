/*
 * Draws one onboarding page, looked up by position in slides, as a column centered in the page: a
 * 132.dp glass circle holding the logo or the slide's icon, then the title, then the body text.
 * The PagerScope receiver means it is called from a pager's page content.
 */
package com.solnomex.taply.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.R

@Composable
internal fun PagerScope.OnboardingSlide(index: Int) {
    // index must be a valid position in slides, since it is used directly as the lookup key.
    val slide = slides[index]
    // fillMaxSize with Arrangement.Center centers the whole group vertically on the page, whatever
    // the text length.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Slides without an icon show the app logo in a plain glass circle.
        Box(
            modifier = if (slide.icon == null) {
                Modifier.size(132.dp).glass(CircleShape)
            } else {
                // Both branches keep the 132.dp size so the circle does not jump when paging; only
                // the brand tint and 16.dp elevation differ.
                Modifier.size(132.dp).glass(CircleShape, tint = Theme.brand.copy(alpha = 0.92f), elevation = 16.dp)
            },
            contentAlignment = Alignment.Center,
        ) {
            // Repeats the null test used for the modifier, so the content always matches the
            // circle style chosen above.
            if (slide.icon == null) {
                // Only the height is fixed, so the logo's width follows the drawable's
                // proportions.
                Image(painterResource(R.drawable.app_logo), null, Modifier.height(76.dp))
            } else {
                // White keeps the 52.dp icon readable on the brand-tinted circle.
                Icon(slide.icon, null, Modifier.size(52.dp), tint = Color.White)
            }
        }
        Text(
            slide.title,
            modifier = Modifier.padding(top = 22.dp),
            color = Theme.ink,
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = jakarta,
            textAlign = TextAlign.Center,
        )
        // The 8.dp side padding wraps the body slightly inside the title's width.
        Text(
            slide.body,
            modifier = Modifier.padding(top = 22.dp, start = 8.dp, end = 8.dp),
            color = Theme.inkSecondary,
            fontSize = 16.sp,
            fontFamily = jakarta,
            textAlign = TextAlign.Center,
        )
    }
}
