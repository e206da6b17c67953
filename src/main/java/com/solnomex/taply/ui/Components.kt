/*
 * Compose building blocks shared by the wallet screens: capsule buttons, a chip, pills, an amount
 * readout, an avatar, activity rows, a toast and a divider. Most of them wrap a Box or Row in the
 * shared glass(CircleShape) modifier and draw text in the jakarta font using Theme ink colors. The
 * four clickable controls get a haptics handle from rememberHaptics and call haptics.tap() before
 * the caller's onClick, so feedback comes before the action. ActivityRow builds its secondary text
 * and leading glyph through the private subtitle and icon helpers, and subtitle formats every
 * timestamp through the single file-level rowFormat instance.
 */
package com.solnomex.taply.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowOutward
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material.icons.rounded.WaterDrop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solnomex.taply.model.Activity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Shared capsule controls, rows, and informational elements.

private val rowFormat = SimpleDateFormat("MMM d, HH:mm", Locale.US)

/**
 * Glass circle button with a single monochrome tint.
 */
@Composable
fun GlassCircleButton(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    onClick: () -> Unit,
) {
    // The haptics handle is remembered across recompositions, and every click fires tap() before
    // the caller's onClick.
    val haptics = rememberHaptics()
    Box(
        modifier = modifier
            .size(size)
            .glass(CircleShape)
            .clickable { haptics.tap(); onClick() },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph scales with the button: the default 48dp size gives a 19.2dp icon, so passing
        // a different size keeps the same proportion.
        Icon(icon, contentDescription = null, modifier = Modifier.size(size * 0.40f), tint = Theme.ink)
    }
}

/** Primary capsule action control. */
@Composable
fun PrimaryButton(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    // The capsule tint fades between brand blue at 92% alpha and translucent white when enabled
    // changes, instead of switching at once; the label only names the animation for tooling.
    val tint by animateColorAsState(
        targetValue = if (enabled) Theme.brand.copy(alpha = 0.92f) else Color.White.copy(alpha = 0.55f),
        label = "primaryTint",
    )
    // This one color is shared by the spinner, the icon and the title, so all three dim together
    // when the button is disabled.
    val content = if (enabled) Color.White else Theme.inkTertiary
    // Clicks are blocked both when disabled and while loading, so repeated taps during loading
    // never call onClick again; the tint depends only on enabled, so a loading button keeps its
    // brand look.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(Theme.controlHeight)
            .glass(CircleShape, tint = tint)
            .clickable(enabled = enabled && !loading) { haptics.tap(); onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Loading takes priority over the icon, and the spinner fills the same 18dp slot, so
            // the title does not shift when loading starts.
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = content,
                    strokeWidth = 2.dp,
                )
            } else if (icon != null) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = content)
            }
            Text(title, color = content, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta)
        }
    }
}

/** Glass capsule secondary action control. */
@Composable
fun SecondaryButton(
    title: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    tint: Color = Theme.ink,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    // The height is fixed at 54dp rather than Theme.controlHeight, and the tint parameter colors
    // only the icon and title, not the glass background.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp)
            .glass(CircleShape)
            .clickable { haptics.tap(); onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = tint)
            Text(title, color = tint, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta)
        }
    }
}

/** Full-width padded column that stacks bottom action controls. */
@Composable
fun ActionBar(content: @Composable ColumnScope.() -> Unit) {
    // The bottom padding is chained after the horizontal gutter, and content runs in ColumnScope
    // so callers can use weight or align; children are spaced 10dp apart.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Theme.gutter)
            .padding(bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) { content() }
}

/** Selectable capsule chip. */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val haptics = rememberHaptics()
    // An unselected chip passes a null tint so the glass keeps its default look, and the padding
    // comes after clickable, so the whole capsule, padding included, responds to touch.
    Box(
        modifier = modifier
            .height(44.dp)
            .glass(
                CircleShape,
                tint = if (selected) Theme.brand.copy(alpha = 0.92f) else null,
            )
            .clickable { haptics.tap(); onClick() }
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (selected) Color.White else Theme.ink,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
        )
    }
}

/** Subdued informational pill with an optional leading icon. */
@Composable
fun InfoPill(text: String, modifier: Modifier = Modifier, icon: ImageVector? = null) {
    // Unlike the buttons, this pill has no click handling and uses a lower 4dp glass elevation.
    Box(
        modifier = modifier
            .height(34.dp)
            .glass(CircleShape, elevation = 4.dp)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (icon != null) Icon(icon, contentDescription = null, modifier = Modifier.size(13.dp), tint = Theme.inkSecondary)
            Text(text, color = Theme.inkSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta)
        }
    }
}

/** Small uppercase section/field label. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) = Text(
    text.uppercase(),
    modifier = modifier,
    color = Theme.inkTertiary,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    fontFamily = jakarta,
    letterSpacing = 0.8.sp,
)

/** Big single-line amount followed by a smaller SOL unit label. */
@Composable
fun BigAmount(amount: String, modifier: Modifier = Modifier, size: TextUnit = 62.sp) {
    // Bottom alignment makes the small unit label sit on the baseline area of the large figure
    // rather than centering on it.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A long amount is cut to one line with an ellipsis, so the SOL label is never pushed onto
        // a second line.
        Text(
            amount,
            color = Theme.ink,
            fontSize = size,
            fontWeight = FontWeight.Bold,
            fontFamily = jakarta,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The unit label is 30% of the amount size, so the default 62sp gives 18.6sp, lifted 6dp
        // to sit nearer the figure's baseline.
        Text(
            "SOL",
            color = Theme.inkTertiary,
            fontSize = size * 0.30f,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
            modifier = Modifier.padding(bottom = 6.dp),
        )
    }
}

/** Glass avatar badge showing initials. */
@Composable
fun AvatarBubble(initials: String, modifier: Modifier = Modifier, size: Dp = 48.dp) {
    Box(
        modifier = modifier.size(size).glass(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The font size takes the raw dp number as sp, so 48dp gives 16.32sp; the initials grow
        // with the bubble and also with the user's font scale.
        Text(
            initials,
            color = Theme.ink,
            fontSize = (size.value * 0.34f).sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
        )
    }
}

/** One row of the activity list. */
@Composable
fun ActivityRow(entry: Activity, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Box(
            modifier = Modifier.size(38.dp).glass(CircleShape, elevation = 4.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                icon(entry),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Theme.ink,
            )
        }
        // weight(1f) gives the title column all remaining width, so the leading icon circle and
        // trailing amount keep their natural sizes and a long title is the part that gets
        // ellipsized.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                entry.title,
                color = Theme.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = jakarta,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                subtitle(entry),
                color = Theme.inkTertiary,
                fontSize = 13.sp,
                fontFamily = jakarta,
            )
        }
        // The sign prefix and amount string are joined with no separator between them.
        Text(
            entry.signPrefix + entry.amountString,
            color = Theme.ink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
        )
    }
}

/**
 * Date(long) reads entry.date as milliseconds since the epoch, formatted in the JVM default time
 * zone with US month names, for example "Mar 4, 14:05 · Pending"; confirmed entries get the bare
 * timestamp.
 */
private fun subtitle(entry: Activity): String {
    var text = rowFormat.format(Date(entry.date))
    // Every status is handled explicitly, with CONFIRMED as an empty branch, so each status has a
    // defined subtitle.
    when (entry.status) {
        Activity.Status.PENDING -> text += " · Pending"
        Activity.Status.FAILED -> text += " · Failed"
        Activity.Status.CONFIRMED -> {}
    }
    return text
}

/**
 * Used as an expression, this when must cover every direction, so each direction maps to exactly
 * one glyph.
 */
private fun icon(entry: Activity): ImageVector = when (entry.direction) {
    Activity.Direction.SENT -> Icons.Rounded.ArrowOutward
    Activity.Direction.RECEIVED -> Icons.Rounded.SouthWest
    Activity.Direction.AIRDROP -> Icons.Rounded.WaterDrop
}

/** Lightweight inline status pill. */
@Composable
fun ToastView(text: String, modifier: Modifier = Modifier) {
    // No timer or dismissal lives here; the caller decides when the toast is shown and removed.
    Box(
        modifier = modifier
            .height(42.dp)
            .glass(CircleShape)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = Theme.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
        )
    }
}

/** Full-width 1dp divider line in the hairline color. */
@Composable
fun Hairline(modifier: Modifier = Modifier) {
    // A plain filled Box stands in for a divider, taking the full width at 1dp tall in
    // Theme.hairline.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Theme.hairline),
    )
}
