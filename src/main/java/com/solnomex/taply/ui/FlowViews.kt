/*
 * Composables for the payment-flow screens: a header bar, a peer row, an animated tap radar, an
 * amount entry, and success and failure blocks. StatusBlock wraps TapRadar and drives its two
 * flags from one locked value. AmountEntry holds no amount of its own; the caller owns the text
 * and gets back each edit after sanitiseAmount has cleaned it, while intrinsicAmountWidth sizes
 * the field to that text. ResultBlock chooses its labels and explorer link from an Activity and a
 * SolanaCluster.
 */
package com.solnomex.taply.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowOutward
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.PriorityHigh
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.core.SolanaCluster
import com.solnomex.taply.model.Activity
import com.solnomex.taply.model.PeerProfile
import kotlinx.coroutines.delay
import kotlin.math.max

/** Standard top bar for in-flow screens: back chevron + centered title. */
@Composable
fun ScreenHeader(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    trailingTitle: String? = null,
    onTrailing: (() -> Unit)? = null,
) {
    // The haptics handle is used only by the trailing action.
    val haptics = rememberHaptics()
    // The title sits at the Box centre and the full-width Row is drawn over it, so the title stays
    // centred whether or not the back button or trailing text is present.
    Box(modifier = modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
        Text(
            title,
            color = Theme.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
        )
        Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                if (onBack != null) {
                    GlassCircleButton(Icons.Rounded.ChevronLeft, onClick = onBack)
                }
                // The weighted spacer pushes the trailing text to the far end, even when there is
                // no back button before it.
                Spacer(Modifier.weight(1f))
                // The trailing text appears only when both the label and its callback are given;
                // either one alone hides it.
                if (trailingTitle != null && onTrailing != null) {
                    Text(
                        trailingTitle,
                        color = Theme.inkSecondary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = jakarta,
                        modifier = Modifier.clickableNoRipple {
                            // The haptic tick fires before the caller's callback runs.
                            haptics.tap()
                            onTrailing()
                        },
                    )
                }
            }
    }
}
/** Peer line: avatar, name and short address, with a caption pill. */
@Composable
fun PeerLine(peer: PeerProfile, modifier: Modifier = Modifier, caption: String = "Linked") {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        AvatarBubble(peer.initials, size = 40.dp)
        // With weight(1f) this column takes the width left after the avatar and pill, so the pill
        // stays at the end. A long name is held to one line.
        Column(verticalArrangement = Arrangement.spacedBy(1.dp), modifier = Modifier.weight(1f)) {
            Text(
                peer.name,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = jakarta,
                color = Theme.ink,
                maxLines = 1,
            )
            Text(
                peer.shortAddress,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace,
                color = Theme.inkTertiary,
            )
        }
        InfoPill(caption, icon = Icons.Rounded.Link)
    }
}
/**
 * Concentric "tap contact" waves around the NFC mark.
 * Three phase-offset rings expand and fade outward. Settles to a check mark
 * when the link locks.
 */
@Composable
fun TapRadar(modifier: Modifier = Modifier, active: Boolean = true, locked: Boolean = false) {
    // The transition is created even when active is false; the phase is then simply not read.
    val transition = rememberInfiniteTransition(label = "radar")
    // The phase climbs linearly from 0 to 1 every 2600 ms, then jumps back to 0.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(2600, easing = LinearEasing), RepeatMode.Restart),
        label = "phase",
    )
    Box(modifier = modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.Center) {
        if (active) {
            Box(
                modifier = Modifier
                    .size(300.dp)
                    .drawBehind {
                        val rings = 3
                        for (i in 0 until rings) {
                            // Each ring is offset by a third of a cycle, so the rings stay evenly
                            // spaced. For example, with phase 0.5 and i = 2: (0.5 + 0.667) % 1
                            // gives about 0.167.
                            val local = ((phase + i.toFloat() / rings) % 1f)
                            // The radius grows from 75 dp (half of 150 dp) at local 0 to 150 dp,
                            // the edge of the 300 dp box, at local 1. At local 0.167 it is about
                            // 87.5 dp.
                            val radius = 150.dp.toPx() / 2f + 150.dp.toPx() / 2f * local
                            // The ring fades from alpha 0.22 at its smallest to 0 at the edge, so
                            // the jump back at restart is invisible. At local 0.167 the alpha is
                            // about 0.18.
                            val alpha = (1f - local) * 0.22f
                            drawCircle(
                                color = Theme.brand.copy(alpha = alpha),
                                radius = radius,
                                style = Stroke(width = 1.5f.dp.toPx()),
                            )
                        }
                    },
            )
        }

        // Solid core disc.
        Box(
            modifier = Modifier
                .size(132.dp)
                .glass(CircleShape, tint = Theme.brand.copy(alpha = 0.92f), elevation = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A locked link shows a check mark; otherwise the Wi-Fi glyph is shown rotated 90
            // degrees.
            if (locked) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(46.dp),
                )
            } else {
                Icon(
                    imageVector = Icons.Rounded.Wifi,
                    contentDescription = null,
                    tint = Color.White,
                    modifier = Modifier.size(46.dp).rotate(90f),
                )
            }
        }
    }
}
/** Centered radar + headline + caption. */
@Composable
fun StatusBlock(
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    locked: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Because active is !locked, the rings stop exactly when the check mark appears; this
        // block never shows both at once.
        TapRadar(active = !locked, locked = locked)
        Text(
            title,
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
            color = Theme.ink,
        )
        // Without a subtitle, only the radar and title are shown, still spaced 8 dp apart.
        if (subtitle != null) {
            Text(
                subtitle,
                fontSize = 15.sp,
                fontFamily = jakarta,
                color = Theme.inkSecondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 24.dp),
            )
        }
    }
}
/**
 * SOL amount entry — string-backed so partial input ("1.") keeps its
 * decimal point.
 */
@Composable
fun AmountEntry(
    eyebrow: String,
    text: String,
    onTextChange: (String) -> Unit,
    footnote: String,
    modifier: Modifier = Modifier,
    footnoteAlarming: Boolean = false,
    autoFocus: Boolean = true,
) {
    // remember keeps the same requester across recompositions, so the focusRequester modifier and
    // the effect below refer to one object.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // This runs once per value of autoFocus and is cancelled if the entry leaves composition
    // during the 350 ms wait, so no focus or keyboard request is made then.
    LaunchedEffect(autoFocus) {
        if (autoFocus) {
            delay(350)
            // Any exception from requestFocus is discarded, and the keyboard is still asked to
            // show; the keyboard controller may be null, in which case nothing happens.
            runCatching { focusRequester.requestFocus() }
            keyboard?.show()
        }
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Eyebrow(eyebrow)
        // The number is the control: a live text field styled as the display amount.
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(contentAlignment = Alignment.CenterEnd) {
                // The grey "0" placeholder shares the Box with the field and is aligned to its
                // end, so it sits where typed digits will appear. It shows only while the text is
                // empty.
                if (text.isEmpty()) {
                    Text(
                        "0",
                        color = Theme.inkTertiary,
                        fontSize = 62.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = jakarta,
                    )
                }
                // Each edit passes through sanitiseAmount before it reaches the caller. The field
                // then shows whatever text the caller passes back, so rejected characters never
                // appear.
                BasicTextField(
                    value = text,
                    onValueChange = { onTextChange(sanitiseAmount(it)) },
                    textStyle = TextStyle(
                        color = Theme.ink,
                        fontSize = 62.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = jakarta,
                        textAlign = TextAlign.End,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    cursorBrush = SolidColor(Theme.brand),
                    modifier = Modifier
                        .width(intrinsicAmountWidth(text))
                        .focusRequester(focusRequester),
                )
            }
            Text(
                "SOL",
                color = Theme.inkTertiary,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = jakarta,
                modifier = Modifier.padding(bottom = 8.dp),
            )
        }

        // One-tap presets; tapping the selected one clears it.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip is selected only on an exact string match, so "0.10" does not select "0.1".
            // Tapping the selected chip sends "", which clears the amount. Preset values skip
            // sanitiseAmount.
            listOf("0.01", "0.05", "0.1", "0.5").forEach { preset ->
                Chip(
                    preset,
                    selected = text == preset,
                    onClick = { onTextChange(if (text == preset) "" else preset) },
                )
            }
        }

        // footnoteAlarming changes only the colour, from tertiary to full ink.
        Text(
            footnote,
            fontSize = 14.sp,
            fontFamily = jakarta,
            color = if (footnoteAlarming) Theme.ink else Theme.inkTertiary,
            textAlign = TextAlign.Center,
        )
    }
}

/** Field width grows with the number of typed characters. */
private fun intrinsicAmountWidth(text: String): Dp {
    // Empty text counts as one glyph, which leaves room for the placeholder: "" gives 46 dp, and
    // "1.25" gives 4 × 34 + 12 = 148 dp, whatever the characters are.
    val glyphs = max(text.length, 1)
    return (glyphs * 34 + 12).dp
}

/**
 * Keeps typed amounts shaped like money: digits plus one dot, at most nine
 * fraction places.
 */
private fun sanitiseAmount(raw: String): String {
    // Everything except digits and dots is dropped first, so pasted text such as "1,5 SOL" becomes
    // "15".
    val filtered = raw.filter { it.isDigit() || it == '.' }
    val firstDot = filtered.indexOf('.')
    // With no dot, the amount is just digits, cut to 12 characters.
    if (firstDot < 0) return filtered.take(12)
    // The whole part is taken as typed before the first dot and is not capped on its own; a
    // leading dot gives an empty whole part, so ".5" stays ".5".
    val whole = filtered.substring(0, firstDot)
    // Dots after the first are removed from the fraction, and at most 9 fraction digits are kept.
    // For example, "12.3.4567891234" becomes "12." plus "345678912".
    val fraction = filtered.substring(firstDot + 1).filter { it.isDigit() }.take(9)
    // The dot is put back even when the fraction is empty, so "1." survives. The 14-character cap
    // can cut fraction digits: a 13-digit whole part keeps only its dot.
    return (whole + "." + fraction).take(14)
}

/** Success block: confirm mark, amount, counterparty, status pill and explorer link. */
@Composable
fun ResultBlock(
    entry: Activity,
    cluster: SolanaCluster,
    modifier: Modifier = Modifier,
    onExplorer: (url: String) -> Unit,
) {
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // This spacer and the one after the pill share the leftover height, which centres the
        // content and keeps the explorer link at the bottom.
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .size(132.dp)
                .glass(CircleShape, tint = Theme.brand.copy(alpha = 0.92f), elevation = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Rounded.Check, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp))
        }
        Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Any direction other than SENT, AIRDROP included, reads as received, with "from".
            Eyebrow(if (entry.direction == Activity.Direction.SENT) "Payment sent" else "Payment received")
            BigAmount(entry.amountString, size = 52.sp)
            Text(
                if (entry.direction == Activity.Direction.SENT) "to ${entry.counterpartyName}" else "from ${entry.counterpartyName}",
                fontSize = 15.sp,
                fontFamily = jakarta,
                color = Theme.inkSecondary,
            )
        }
        // Every status other than CONFIRMED shows the pending "Confirming…" pill with the clock
        // icon.
        InfoPill(
            text = if (entry.status == Activity.Status.CONFIRMED) "Confirmed on ${cluster.label}" else "Confirming…",
            icon = if (entry.status == Activity.Status.CONFIRMED) Icons.Rounded.VerifiedUser else Icons.Rounded.Schedule,
        )
        Spacer(Modifier.weight(1f))
        // Copying the signature to a local makes the null check below cover the value passed to
        // explorerUrl.
        val signature = entry.signature
        // The explorer link is hidden when there is no signature or when the entry is an airdrop.
        if (signature != null && entry.direction != Activity.Direction.AIRDROP) {
            Row(
                modifier = Modifier
                    .padding(bottom = 14.dp)
                    .clickableNoRipple { onExplorer(cluster.explorerUrl(signature)) },
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                Text(
                    "View on explorer",
                    color = Theme.inkSecondary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = jakarta,
                )
                Icon(
                    Icons.Rounded.ArrowOutward,
                    contentDescription = null,
                    tint = Theme.inkSecondary,
                    modifier = Modifier.size(13.dp),
                )
            }
        }
    }
}
/** Failure block — icon + headline + reason. */
@Composable
fun FailureBlock(message: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.weight(1f))
        // This disc has no tint passed, unlike the brand-tinted success disc, so failure reads
        // differently from success.
        Box(modifier = Modifier.size(120.dp).glass(CircleShape, elevation = 12.dp), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.PriorityHigh, contentDescription = null, tint = Theme.ink, modifier = Modifier.size(44.dp))
        }
        Text(
            "Tap didn't complete",
            fontSize = 21.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = jakarta,
            color = Theme.ink,
        )
        Text(
            message,
            fontSize = 15.sp,
            fontFamily = jakarta,
            color = Theme.inkSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        // Matching the top spacer, this keeps the failure content centred vertically.
        Spacer(Modifier.weight(1f))
    }
}
