/*
 * Supplies a shared font family, a glass tile modifier and a full-screen backdrop. glass chains a
 * shadow, a fill, a gradient border and a clip onto the receiver, and glassRect only fixes the
 * shape to a rounded rectangle. AppBackground paints a white-to-pale-blue vertical gradient, then
 * a Canvas draws two soft radial blobs offset from the centre. The JvmName keeps the facade class
 * as ThemeKt rather than the default ThemeKtKt.
 */
@file:JvmName("ThemeKt")

package com.solnomex.taply.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.solnomex.taply.R

/** Plus Jakarta Sans wired to the bundled res/font files, one per weight. */
val jakarta = FontFamily(
    Font(R.font.jakarta_regular, FontWeight.Normal),
    Font(R.font.jakarta_medium, FontWeight.Medium),
    Font(R.font.jakarta_semibold, FontWeight.SemiBold),
    Font(R.font.jakarta_bold, FontWeight.Bold),
)

/**
 * Soft translucent "glass" tile: a subtle tinted fill + hairline border +
 * very soft drop shadow. Pass [tint] for a solid-coloured variant.
 */
fun Modifier.glass(
    shape: Shape = CircleShape,
    tint: Color? = null,
    elevation: Dp = 8.dp,
    alpha: Float = 0.55f,
): Modifier {
    // Order matters: the unclipped shadow comes first so it spreads outside the shape, while the
    // final clip confines content drawn after this modifier. A non-null tint replaces the fill, so
    // alpha goes unused, and the border then fades from 0.28 to 0.06 white instead of 0.85 to
    // 0.30.
    return this
        .shadow(elevation = elevation, shape = shape, clip = false, spotColor = Theme.ink, ambientColor = Theme.ink)
        .background(tint ?: Color.White.copy(alpha = alpha), shape)
        .border(
            width = 1.dp,
            brush = Brush.verticalGradient(
                listOf(
                    Color.White.copy(alpha = if (tint == null) 0.85f else 0.28f),
                    Color.White.copy(alpha = if (tint == null) 0.30f else 0.06f),
                ),
            ),
            shape = shape,
        )
        .clip(shape)
}

/** Rounded-rect convenience for [glass]. */
fun Modifier.glassRect(radius: Dp = 22.dp, alpha: Float = 0.55f): Modifier =
    glass(shape = RoundedCornerShape(radius), alpha = alpha)

/** Layered near-white backdrop with faint warm/cool blobs. */
@Composable
fun AppBackground(modifier: Modifier = Modifier) = Box(
    modifier = modifier
        .fillMaxSize()
        .background(Brush.verticalGradient(listOf(Color.White, Color(0xFFE7EEFC)))),
) {
    Canvas(modifier = Modifier.fillMaxSize()) {
        // Blob centres are dp offsets from the canvas centre, so at density 2 on a 1080×2000 px
        // canvas this one lands at (260, 480). Gradient and circle share a radius, so the fade
        // reaches transparent exactly at the edge.
        val warm = Offset(size.width / 2f - 140f.dp.toPx(), size.height / 2f - 260f.dp.toPx())
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Color.White.copy(alpha = 0.95f), Color.Transparent),
                center = warm, radius = 230f.dp.toPx(),
            ),
            radius = 230f.dp.toPx(), center = warm,
        )
        val cool = Offset(size.width / 2f + 150f.dp.toPx(), size.height / 2f + 240f.dp.toPx())
        // Drawn after the white blob, so where they overlap it is painted over it.
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(Theme.brand.copy(alpha = 0.16f), Color.Transparent),
                center = cool, radius = 190f.dp.toPx(),
            ),
            radius = 190f.dp.toPx(), center = cool,
        )
    }
}
