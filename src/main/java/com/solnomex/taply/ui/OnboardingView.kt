/*
 * Runs the first-launch setup as a single screen that swaps its content on a `step` state value,
 * moving from intro slides to wallet creation or import, display name, a PIN entered twice and an
 * optional biometrics prompt. Each step's body is drawn in a weighted middle box, and its buttons
 * are drawn in a bottom action bar. All the inputs are local remembered state that the two regions
 * share. Wallet and name choices are written to `AppStore` as each step is confirmed. The PIN and
 * biometrics choice go to `AuthStore`, and `finishOnboarding` is called at the end.
 */
package com.solnomex.taply.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.LocalAppStore
import com.solnomex.taply.LocalAuthStore
import com.solnomex.taply.R
import com.solnomex.taply.core.AuthStore
import com.solnomex.taply.model.PeerProfile
import com.solnomex.taply.store.AppStore
import kotlinx.coroutines.launch

/**
 * Intro pager content, one page per entry. The pager's page count and the indicator dots are both
 * sized from this list. An entry with a null icon is drawn with the app logo instead of an icon
 * bubble, which only the first entry uses here.
 */
internal val slides = listOf(
    Slide(icon = null, title = "Pay by holding\nphones together",
        body = "No QR codes, no addresses to paste. Bring two phones close and the wallets link themselves."),
    Slide(icon = Icons.Rounded.VpnKey, title = "Your keys stay\non your phone",
        body = "Taply generates a real Solana keypair and keeps it in the hardware-backed keystore. Nothing is uploaded, ever."),
    Slide(icon = Icons.Rounded.Bolt, title = "Settles in\na second or two",
        body = "Every tap is a real transaction on Solana — signed here, confirmed on-chain before you put your phone away."),
)

/** Setup flow: welcome slides → wallet (create or import) → name → PIN → optional biometrics. */
@Composable
fun OnboardingView() {
    // Both stores come from composition locals, so this view reads whichever instances an ancestor
    // provides.
    val store: AppStore = LocalAppStore.current
    val auth: AuthStore = LocalAuthStore.current
    // The haptics helper is only used to mark the final PIN comparison: success when the two
    // entries match, failure when they do not.
    val haptics = rememberHaptics()
    // This scope drives the pager's animated scroll and the deferred PIN reset after a mismatch.
    val scope = rememberCoroutineScope()

    // Current setup step. Every `when` below branches on it, so changing this one value swaps the
    // header, the body and the action bar together.
    var step by remember { mutableStateOf(Step.INTRO) }
    val pager = rememberPagerState { slides.size }
    var importText by remember { mutableStateOf("") }
    var importFailed by remember { mutableStateOf(false) }
    // Seeded once from any name the store already holds. Because it is remembered, text typed here
    // survives leaving and re-entering the NAME step.
    var name by remember { mutableStateOf(store.displayName) }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // Set by a failed PIN confirmation and cleared on the next digit press. While set, it switches
    // the subtitle to the mismatch message and passes `wrong` to the dots.
    var pinMismatch by remember { mutableStateOf(false) }

    // Keyed on `auth`, so a different store instance yields a new callback. Every path that ends
    // setup goes through this call.
    val finish = remember(auth) { { auth.finishOnboarding() } }
    // Remembered without keys. It still sees current values because it captures the state
    // delegates and not their values, so `step` is read when the lambda runs. INTRO has nowhere to
    // go back to. BIOMETRY is reached only after the PIN is saved, so back is a no-op there.
    val stepBack: () -> Unit = remember {
        {
            when (step) {
                Step.INTRO, Step.BIOMETRY -> Unit
                Step.WALLET -> step = Step.INTRO
                Step.IMPORT_KEY, Step.NAME -> step = Step.WALLET
                Step.PIN -> step = Step.NAME
                // The confirmation entry is wiped so the next visit to CONFIRM_PIN starts from
                // zero digits, but the first PIN is kept.
                Step.CONFIRM_PIN -> { confirm = ""; step = Step.PIN }
            }
        }
    }

    // Disabled on INTRO so the system back leaves the screen as usual. On BIOMETRY, back completes
    // setup without touching `useBiometrics`, and every other step steps back.
    BackHandler(step != Step.INTRO) { if (step == Step.BIOMETRY) finish() else stepBack() }

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter)) {
            // The intro uses a plain spacer instead of a header, so it has no back arrow.
            if (step == Step.INTRO) {
                Spacer(Modifier.height(20.dp))
            } else {
                ScreenHeader(
                    when (step) {
                        // Never shown, because INTRO takes the spacer branch above. It is there
                        // only to keep the `when` exhaustive.
                        Step.INTRO -> ""
                        Step.BIOMETRY -> "Security"
                        Step.WALLET -> "Your wallet"
                        Step.IMPORT_KEY -> "Import a wallet"
                        Step.NAME -> "Your name"
                        Step.PIN, Step.CONFIRM_PIN -> "Set a PIN"
                    },
                    onBack = stepBack,
                )
            }

            // Takes all the height left between the header and the action bar, so the bottom
            // buttons stay pinned to the bottom.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (step) {
                    Step.INTRO -> Column(Modifier.fillMaxSize()) {
                        HorizontalPager(state = pager, modifier = Modifier.weight(1f)) { page ->
                            val slide = slides[page]
                            Column(
                                Modifier.fillMaxSize().padding(horizontal = 28.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center,
                            ) {
                                // A null icon marks the logo slide. Both branches end with the
                                // same 34 dp gap, so titles line up across pages.
                                if (slide.icon != null) {
                                    Box(Modifier.size(76.dp).glass(CircleShape), contentAlignment = Alignment.Center) {
                                        Icon(slide.icon, null, tint = Theme.brand, modifier = Modifier.size(34.dp))
                                    }
                                    Spacer(Modifier.height(34.dp))
                                } else {
                                    TapySign(size = 74f)
                                    Spacer(Modifier.height(34.dp))
                                }
                                Text(slide.title, color = Theme.ink, fontSize = 30.sp,
                                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                                    fontFamily = jakarta)
                                Spacer(Modifier.height(14.dp))
                                Text(slide.body, color = Theme.inkSecondary, fontSize = 16.sp,
                                    textAlign = TextAlign.Center, fontFamily = jakarta,
                                    modifier = Modifier.padding(horizontal = 6.dp))
                            }
                        }
                        Row(
                            Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // One pill per slide. The current page's pill is 22 dp wide and the
                            // others are 8 dp, and `animateContentSize` animates the width change
                            // as `currentPage` moves.
                            for (i in slides.indices) {
                                val active = i == pager.currentPage
                                Box(
                                    Modifier.animateContentSize()
                                        .width(if (active) 22.dp else 8.dp)
                                        .height(8.dp)
                                        .background(
                                            if (active) Theme.brand else Theme.ink.copy(alpha = 0.12f),
                                            CircleShape,
                                        ),
                                )
                            }
                        }
                    }

                    Step.BIOMETRY -> Centred {
                        BiometryPage()
                    }

                    Step.WALLET -> Centred {
                        WalletPage()
                    }

                    Step.IMPORT_KEY -> Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        Text("Paste your base58 secret key — the 64-byte export from Phantom or " +
                                "solana-keygen.", color = Theme.inkSecondary, fontSize = 15.sp,
                            fontFamily = jakarta, modifier = Modifier.padding(top = 10.dp))
                        Box(Modifier.fillMaxWidth().height(130.dp).glassRect(radius = 22.dp).padding(14.dp)) {
                            BasicTextField(
                                value = importText,
                                onValueChange = { importText = it; importFailed = false },
                                textStyle = TextStyle(color = Theme.ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
                                cursorBrush = SolidColor(Theme.brand),
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        if (importFailed) {
                            Text("That doesn't look like a valid key.", color = Theme.brand,
                                fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta)
                        }
                    }

                    Step.NAME -> Centred {
                        val nameFocus = remember { FocusRequester() }
                        // Keyed on `Unit`, but declared inside the NAME branch. The effect
                        // therefore runs again each time NAME re-enters composition, so the field
                        // gets focus on every visit.
                        LaunchedEffect(Unit) { nameFocus.requestFocus() }
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(18.dp),
                        ) {
                            // An empty name passes "?" so the avatar still has text to show.
                            AvatarBubble(PeerProfile(name.ifEmpty { "?" }, "").initials, size = 84.dp)
                            Text("What should people see?", color = Theme.ink, fontSize = 24.sp,
                                fontWeight = FontWeight.Bold, fontFamily = jakarta)
                            Text("This name shows on the other phone when you tap.", color = Theme.inkSecondary,
                                fontSize = 15.sp, textAlign = TextAlign.Center, fontFamily = jakarta)
                            Box(
                                Modifier.fillMaxWidth().height(Theme.controlHeight).glass(CircleShape).padding(horizontal = 18.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // Placeholder drawn in the same box beneath the field, shown only
                                // while the name is empty.
                                if (name.isEmpty()) {
                                    Text("Your name", color = Theme.inkTertiary, fontSize = 18.sp,
                                        fontFamily = jakarta)
                                }
                                BasicTextField(
                                    value = name,
                                    onValueChange = { name = it.take(40) },
                                    textStyle = TextStyle(color = Theme.ink, fontSize = 18.sp,
                                        fontWeight = FontWeight.Medium, fontFamily = jakarta,
                                        textAlign = TextAlign.Center),
                                    singleLine = true,
                                    cursorBrush = SolidColor(Theme.brand),
                                    modifier = Modifier.fillMaxWidth().focusRequester(nameFocus),
                                )
                            }
                        }
                    }

                    Step.PIN, Step.CONFIRM_PIN -> {
                        val isConfirm = step == Step.CONFIRM_PIN
                        // Both PIN steps share one layout. `typed` picks which buffer the dots
                        // count, so the dots restart at zero on the confirm screen.
                        val typed = if (isConfirm) confirm else pin
                        Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                            Spacer(Modifier.weight(1f))
                            Text(if (isConfirm) "Enter it again" else "Choose a 6-digit PIN",
                                color = Theme.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold,
                                fontFamily = jakarta)
                            Text(
                                when {
                                    pinMismatch -> "Those didn't match. Try once more."
                                    isConfirm -> "Just to be sure."
                                    else -> "You'll enter this each time you open Taply."
                                },
                                color = if (pinMismatch) Theme.brand else Theme.inkSecondary,
                                fontSize = 15.sp, fontFamily = jakarta, textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 6.dp))
                            PinDots(typed.length, Modifier.padding(top = 30.dp), wrong = pinMismatch)
                            Spacer(Modifier.weight(1f))
                            PinPad(
                                onDigit = { digit ->
                                    pinMismatch = false
                                    if (!isConfirm) {
                                        // Digits beyond six are ignored. The sixth digit moves
                                        // straight to CONFIRM_PIN with no button press.
                                        if (pin.length < 6) {
                                            pin += digit
                                            if (pin.length == 6) step = Step.CONFIRM_PIN
                                        }
                                    } else {
                                        if (confirm.length < 6) {
                                            confirm += digit
                                            if (confirm.length == 6) {
                                                // The check runs only when the sixth confirm digit
                                                // arrives. For example, pin "123456" with confirm
                                                // "123456" saves the PIN, while confirm "123450"
                                                // takes the mismatch branch.
                                                if (pin == confirm) {
                                                    haptics.success()
                                                    auth.setPIN(pin)
                                                    // A null `biometryName` ends setup here without
                                                    // asking. Otherwise the user is offered biometrics.
                                                    if (auth.biometryName == null) finish() else step = Step.BIOMETRY
                                                } else {
                                                    haptics.failure()
                                                    pinMismatch = true
                                                    // Both buffers are cleared and the flow restarts at
                                                    // PIN in a launched coroutine after this callback
                                                    // returns. `pinMismatch` stays true, so the fresh
                                                    // PIN screen shows the mismatch text until a digit
                                                    // is pressed.
                                                    scope.launch { confirm = ""; pin = ""; step = Step.PIN }
                                                }
                                            }
                                        }
                                    }
                                },
                                onDelete = {
                                    if (!isConfirm) { if (pin.isNotEmpty()) pin = pin.dropLast(1) }
                                    else { if (confirm.isNotEmpty()) confirm = confirm.dropLast(1) }
                                },
                            )
                            Spacer(Modifier.height(20.dp))
                        }
                    }
                }
            }

            // `imePadding` lifts the buttons above the soft keyboard on the import and name steps,
            // and `navigationBarsPadding` keeps them clear of the system bar.
            Box(Modifier.navigationBarsPadding().imePadding().padding(bottom = 6.dp)) {
                when (step) {
                    Step.INTRO -> ActionBar {
                        // With three slides, `last` is true only on page index 2. Before that, the
                        // button animates one page forward instead of leaving the intro.
                        val last = pager.currentPage == slides.size - 1
                        PrimaryButton(
                            if (last) "Get started" else "Continue",
                            onClick = {
                                if (last) step = Step.WALLET
                                else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                            },
                        )
                    }
                    Step.BIOMETRY -> ActionBar {
                        // Both buttons record the choice on `auth` before finishing, unlike the
                        // back gesture on this step, which finishes without setting it.
                        PrimaryButton("Enable biometrics", onClick = { auth.useBiometrics = true; finish() })
                        SecondaryButton("Not now", tint = Theme.inkSecondary,
                            onClick = { auth.useBiometrics = false; finish() })
                    }
                    Step.WALLET -> ActionBar {
                        PrimaryButton(
                            "Create a new wallet",
                            onClick = { store.newWallet(); step = Step.NAME },
                            icon = Icons.Rounded.AutoAwesome,
                        )
                        SecondaryButton("I already have a wallet", onClick = { step = Step.IMPORT_KEY })
                    }
                    Step.IMPORT_KEY -> ActionBar {
                        // The button is disabled for an empty field. A false result from
                        // `importWallet` keeps the user here and shows the error text, and a true
                        // result moves on to NAME.
                        PrimaryButton("Import wallet", enabled = importText.isNotEmpty(),
                            onClick = {
                                if (store.importWallet(importText)) step = Step.NAME
                                else importFailed = true
                            })
                    }
                    Step.NAME -> ActionBar {
                        // Whitespace-only names keep the button disabled, and the stored value is
                        // trimmed. For example, "  abc  " is saved as "abc".
                        PrimaryButton("Continue", enabled = name.trim().isNotEmpty(),
                            onClick = { store.displayName = name.trim(); step = Step.PIN })
                    }
                    // Neither PIN step has an action bar. The PIN pad advances these steps by
                    // itself once six digits are entered.
                    Step.PIN, Step.CONFIRM_PIN -> Unit
                }
            }
        }
    }
}

/** The mark for the first slide: the app_logo image at the given size. */
@Composable
private fun TapySign(size: Float) {
    // The float is turned into dp here, so callers pass a plain number such as 74f.
    Image(painterResource(R.drawable.app_logo), null, Modifier.size(size.dp))
}

/**
 * Wallet choice step: a wallet icon with a title and explanation. The actual create and import
 * buttons live in the action bar.
 */
@Composable
private fun WalletPage() = StepPage(
    Icons.Rounded.AccountBalanceWallet, "Set up your wallet",
    "Create a fresh Solana wallet on this phone, or bring the one you already use.",
)

/**
 * Biometrics offer. The title names the device's biometry kind from the auth store, or falls back
 * to "biometrics" when it is null.
 */
@Composable
private fun BiometryPage() = StepPage(
    Icons.Rounded.Fingerprint, "Unlock with ${LocalAuthStore.current.biometryName ?: "biometrics"}",
    "Open Taply with a glance or a touch instead of typing your PIN.",
)

/** A setup step's icon bubble, title and explanation, centred. */
@Composable
private fun StepPage(icon: ImageVector, title: String, body: String) {
    // Uses the same 76 dp bubble and 34 dp icon as the intro slides, so the setup steps look
    // consistent with them.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
        Box(Modifier.size(76.dp).glass(CircleShape), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = Theme.brand, modifier = Modifier.size(34.dp))
        }
        Text(title, color = Theme.ink, fontSize = 24.sp,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, fontFamily = jakarta)
        Text(body, color = Theme.inkSecondary, fontSize = 15.sp, textAlign = TextAlign.Center, fontFamily = jakarta)
    }
}
