/*
 * Draws the PIN entry UI: a row of progress dots and a numeric keypad, used by two screens that
 * each keep the typed digits in state and act once they reach six. The lock screen checks the
 * digits against the auth store from LocalAuthStore, can start a biometric prompt when it is first
 * composed, and offers a reset behind a confirmation dialog. The change-PIN screen moves a step
 * counter from the current PIN, to a new PIN, to confirming it. On a mismatch, either screen sets
 * a wrong flag that shakes the dots, then clears the entry and the flag after 450 ms, which
 * matches the shake's tween length.
 */
package com.solnomex.taply.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Backspace
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.LocalActivity
import com.solnomex.taply.LocalAuthStore
import com.solnomex.taply.R
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** The PIN progress dots; the row shakes when [wrong] turns true. */
@Composable
fun PinDots(filled: Int, modifier: Modifier = Modifier, length: Int = 6, wrong: Boolean = false) {
    // Shake progress runs from 0 to 1, and the offset lambda below reads it each frame.
    val shake = remember { Animatable(0f) }
    // Keyed on wrong, so it restarts only when the flag changes. It plays the 450 ms sweep when
    // the flag turns true, then snaps back to 0 so the next rejection starts from rest.
    LaunchedEffect(wrong) { if (wrong) { shake.animateTo(1f, tween(450)); shake.snapTo(0f) } }
    Row(
        modifier = modifier.offset {
            // Over t from 0 to 1, sin(t·4π) makes two full swings, measured in pixels. At t =
            // 0.125 the row sits 9 px right, at t = 0.375 it sits 9 px left, and at t = 1 it is
            // back at 0.
            val t = shake.value
            IntOffset(
                (sin(t * Math.PI * 4).toFloat() * 9f).roundToInt(),
                0,
            )
        },
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // A dot is on when its index is below filled. With filled = 2 and length 6, dots 0 and 1
        // are on; any filled of 6 or more lights them all.
        repeat(length) { index ->
            val on = index < filled
            // A spring with damping 0.6 overshoots a little as a dot grows from 0.85 to 1 or
            // shrinks back.
            val scale by animateFloatAsState(
                if (on) 1f else 0.85f,
                spring(dampingRatio = 0.6f),
                label = "dot",
            )
            // A 13 dp circle in the brand colour when on, otherwise in ink at 12% alpha.
            Box(
                Modifier
                    .size(13.dp)
                    .scale(scale)
                    .background(if (on) Theme.brand else Theme.ink.copy(alpha = 0.12f), CircleShape),
            )
        }
    }
}

/** The shared numeric keypad. */
@Composable
fun PinPad(
    onDigit: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    biometryAvailable: Boolean = false,
    onBiometry: (() -> Unit)? = null,
) {
    // One haptics instance serves every key, and each press taps before its callback runs.
    val haptics = rememberHaptics()
    Column(modifier, verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Rows 1–3, 4–6 and 7–9; onDigit receives the digit as a one-character string.
        listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9")).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                row.forEach { digit ->
                    Key(digit) { haptics.tap(); onDigit(digit) }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
            // The fingerprint key appears only when the flag is true and a callback is given.
            // Otherwise a 74 dp spacer, the same size as a key, keeps 0 centred under 8.
            if (biometryAvailable && onBiometry != null) {
                AuxKey(Icons.Rounded.Fingerprint) { haptics.tap(); onBiometry() }
            } else {
                Spacer(Modifier.size(74.dp))
            }
            Key("0") { haptics.tap(); onDigit("0") }
            AuxKey(Icons.Rounded.Backspace) { haptics.tap(); onDelete() }
        }
    }
}

/**
 * A 74 dp glass circle that takes clicks without a ripple. Its size matches AuxKey and the spacer,
 * so all rows line up.
 */
@Composable
private fun Key(digit: String, onClick: () -> Unit) {
    Box(
        Modifier.size(74.dp).glass(CircleShape).clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(digit, color = Theme.ink, fontSize = 28.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta)
    }
}

/**
 * Has the same 74 dp touch area as Key but no glass background. The icon has no content
 * description.
 */
@Composable
private fun AuxKey(icon: ImageVector, onClick: () -> Unit) {
    Box(Modifier.size(74.dp).clickableNoRipple(onClick), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(24.dp), tint = Theme.inkSecondary)
    }
}

/** The current → new → confirm PIN flow. */
@Composable
fun ChangePinSheet(onDismiss: () -> Unit) {
    val auth = LocalAuthStore.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    // Step 0 asks for the current PIN, 1 for the new one, and 2 for the confirmation.
    var step by remember { mutableStateOf(0) }
    var entry by remember { mutableStateOf("") }
    // Holds the PIN chosen in step 1 until step 2 compares against it.
    var fresh by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }

    // Plays the failure haptic and starts the shake. After 450 ms it empties the entry and clears
    // the flag. The scope belongs to this composition, so leaving the screen cancels the pending
    // clear.
    fun reject() { haptics.failure(); wrong = true; scope.launch { delay(450); entry = ""; wrong = false } }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackground()
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            ScreenHeader("Change PIN", onBack = onDismiss)
            Spacer(Modifier.weight(1f))
            // Any step from 2 upward shows the confirmation prompt.
            Text(
                when (step) { 0 -> "Enter your current PIN"; 1 -> "Choose a new PIN"; else -> "Enter it again" },
                color = Theme.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold, fontFamily = jakarta,
            )
            // While wrong is set, the hint switches to the mismatch text in the brand colour.
            Text(
                if (wrong) "That didn't match. Try again." else "Six digits.",
                Modifier.padding(top = 6.dp), color = if (wrong) Theme.brand else Theme.inkSecondary,
                fontSize = 15.sp, fontFamily = jakarta,
            )
            // The dot count follows entry length, so clearing entry also clears the dots.
            PinDots(entry.length, wrong = wrong, modifier = Modifier.padding(top = 30.dp))
            Spacer(Modifier.weight(1f))
            PinPad(
                onDigit = { d ->
                    wrong = false
                    if (entry.length < 6) {
                        entry += d
                        // Acts as soon as the sixth digit lands. On a failed check the entry stays
                        // at six, so the length guards ignore further taps and deletes until
                        // reject() clears it.
                        if (entry.length == 6) when (step) {
                            // A correct current PIN clears the entry and advances to step 1. A
                            // wrong one stays on step 0 and shakes.
                            0 -> if (auth.verify(entry)) { entry = ""; step = 1 } else reject()
                            // Step 1 accepts any six digits without checking. In the confirm step,
                            // a match stores the PIN with setPIN, plays the success haptic and
                            // closes the sheet. A mismatch drops fresh and returns to step 1, so
                            // the new PIN must be chosen again.
                            1 -> { fresh = entry; entry = ""; step = 2 }
                            else -> if (entry == fresh) { auth.setPIN(entry); haptics.success(); onDismiss() } else { fresh = ""; step = 1; reject() }
                        }
                    }
                },
                onDelete = { if (entry.isNotEmpty() && entry.length < 6) entry = entry.dropLast(1) },
            )
            // The bottom spacer adds navigation-bar padding so the keypad sits above the system
            // bar.
            Spacer(Modifier.height(20.dp).navigationBarsPadding())
        }
    }
}

/** The lock screen — covers everything until the right PIN, or biometrics, unlocks. */
@Composable
fun LockView() {
    val auth = LocalAuthStore.current
    val activity = LocalActivity.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Controls whether the reset confirmation dialog is shown.
    var confirmReset by remember { mutableStateOf(false) }

    // Swallow back so the lock can't be walked past.
    BackHandler { }

    // Keyed on Unit, so it runs once each time the lock enters composition. It opens the biometric
    // prompt on its own when biometrics are usable.
    LaunchedEffect(Unit) { if (auth.canUseBiometrics) auth.unlockWithBiometrics(activity) }

    // Works like the change sheet's reject: failure haptic, shake, then after 450 ms clears pin
    // and wrong.
    fun reject() {
        haptics.failure(); wrong = true
        scope.launch { delay(450); pin = ""; wrong = false }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackground()
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Spacer(Modifier.weight(1f))
            // The app logo sits in a 104 dp glass circle.
            Box(Modifier.size(104.dp).glass(CircleShape), contentAlignment = Alignment.Center) {
                Image(painterResource(R.drawable.app_logo), null, Modifier.height(58.dp))
            }
            Text(
                "Welcome back", Modifier.padding(top = 20.dp),
                color = Theme.ink, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta,
            )
            // A non-null biometryFailed message from the store replaces the default unlock hint.
            Text(
                auth.biometryFailed ?: "Enter your PIN to unlock Taply",
                Modifier.padding(top = 6.dp),
                color = Theme.inkSecondary, fontSize = 15.sp, fontFamily = jakarta, textAlign = TextAlign.Center,
            )
            PinDots(pin.length, wrong = wrong, modifier = Modifier.padding(top = 34.dp))
            Spacer(Modifier.weight(1f))
            // The fingerprint key appears whenever the store reports biometrics usable, and it
            // re-runs the same prompt as the launch effect.
            PinPad(
                onDigit = { d ->
                    if (pin.length < 6) {
                        pin += d
                        if (pin.length == 6) {
                            // On success this only plays a haptic. Nothing in this function hides
                            // the lock view.
                            if (auth.unlock(pin)) haptics.success() else reject()
                        }
                    }
                },
                onDelete = { if (pin.isNotEmpty()) pin = pin.dropLast(1) },
                biometryAvailable = auth.canUseBiometrics,
                onBiometry = { auth.unlockWithBiometrics(activity) },
            )
            // Tapping opens the reset confirmation and does not reset anything by itself.
            Text(
                "Forgot your PIN?", Modifier.padding(top = 22.dp).clickableNoRipple { haptics.tap(); confirmReset = true },
                color = Theme.inkSecondary, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta,
            )
            Spacer(Modifier.height(24.dp).navigationBarsPadding())
        }
    }

    // The dialog is drawn after the Box, so it sits over the lock screen. Only the Reset button
    // calls auth.reset(), after closing the dialog; Cancel and outside dismissal just close it.
    if (confirmReset) {
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("Reset Taply?") },
            text = { Text("This erases your PIN, profile and every saved card and key from this phone. It can't be undone.") },
            confirmButton = {
                TextButton(
                    onClick = { confirmReset = false; auth.reset() },
                    content = { Text("Reset", color = Theme.brand) },
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmReset = false }, content = { Text("Cancel") })
            },
        )
    }
}
