/*
 * Builds two Compose screens, a profile and settings screen and an activity list, which read the
 * app and auth stores from composition locals and write user edits straight back into them.
 * SettingsView keeps its short-lived UI flags in remembered local state: the PIN sheet, key
 * reveal, import sheet text and error, new-wallet confirmation and airdrop progress. The sheets
 * and the confirmation dialog are emitted only while their flag is set, around the main scrolling
 * column. The import sheet only reports edits and taps, and SettingsView decides from the store's
 * boolean result whether to close it or show the failure. ActivityListView lists the store's
 * activity entries and opens an explorer page for the tappable ones.
 */
package com.solnomex.taply.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.LocalActivity
import com.solnomex.taply.LocalAppStore
import com.solnomex.taply.LocalAuthStore
import com.solnomex.taply.core.SolanaCluster
import com.solnomex.taply.model.Activity
import kotlinx.coroutines.launch

/**
 * When showsBack is false, the header gets no back action and the closing footnote gets 104dp of
 * bottom padding instead of 20dp.
 */
@Composable
fun SettingsView(showsBack: Boolean = true, onBack: () -> Unit) {
    // store and auth come from composition locals, so this composable has to run inside providers
    // for LocalAppStore and LocalAuthStore.
    val store = LocalAppStore.current
    val auth = LocalAuthStore.current
    val haptics = rememberHaptics()
    val scope = rememberCoroutineScope()

    // These flags live only in remember, so they reset whenever SettingsView leaves the
    // composition, and none of them is written to the store.
    var changingPin by remember { mutableStateOf(false) }
    var revealSecret by remember { mutableStateOf(false) }
    var showImport by remember { mutableStateOf(false) }
    // The import text and its error flag live here rather than inside the sheet, so that onImport
    // can read the text and set the error.
    var importText by remember { mutableStateOf("") }
    var importFailed by remember { mutableStateOf(false) }
    var confirmNewWallet by remember { mutableStateOf(false) }
    // Drives the faucet button's loading state while the airdrop coroutine is suspended.
    var airdropping by remember { mutableStateOf(false) }

    if (changingPin) {
        FullScreenSheet({ changingPin = false }) {
            ChangePinSheet({ changingPin = false })
        }
    }

    // The sheet callbacks only update this screen's state. Editing clears importFailed, so the
    // error disappears on the next keystroke. Import closes the sheet only when store.importWallet
    // returns true. For example, pasted text that the store rejects returns false, the sheet stays
    // open and importFailed turns on the error line.
    if (showImport) {
        FullScreenSheet({ showImport = false }) {
            ImportKeySheet(
                secretText = importText,
                failed = importFailed,
                onChange = { importText = it; importFailed = false },
                onImport = { if (store.importWallet(importText)) showImport = false else importFailed = true },
                onClose = { showImport = false },
            )
        }
    }

    Box(Modifier.fillMaxSize(), Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter),
        ) {
            // Passing null as onBack leaves the header without a back action.
            ScreenHeader("Profile", onBack = if (showsBack) onBack else null)

            // imePadding adds room for the on-screen keyboard, so the text fields lower down, such
            // as the RPC endpoint, can scroll above it.
            Column(
                Modifier.verticalScroll(rememberScrollState()).imePadding().padding(top = 18.dp),
                verticalArrangement = Arrangement.spacedBy(34.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Eyebrow("Your card")
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                        AvatarBubble(initials = store.profile.initials, size = 56.dp)
                        Box(
                            Modifier.weight(1f).height(54.dp).glass(CircleShape).padding(horizontal = 18.dp),
                            Alignment.CenterStart,
                        ) {
                            // The field shows store.displayName and writes every edit back
                            // truncated with take(40), so pasting a 50-character name keeps only
                            // its first 40 characters.
                            BasicTextField(
                                value = store.displayName,
                                onValueChange = { store.displayName = it.take(40) },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(color = Theme.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta),
                                singleLine = true,
                                cursorBrush = SolidColor(Theme.brand),
                            )
                        }
                    }
                    Text("The name the other phone sees when you tap.", color = Theme.inkTertiary, fontSize = 13.sp, fontFamily = jakarta)
                }

                // Security — PIN + biometrics.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Eyebrow("Security")
                    // The biometrics row is composed only when auth.biometryName is non-null. The
                    // name itself isn't displayed, because the lambda ignores `it`.
                    auth.biometryName?.let {
                        Row(
                            Modifier.fillMaxWidth().height(54.dp).glass(CircleShape).padding(horizontal = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text("Unlock with biometrics", color = Theme.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta)
                            Spacer(Modifier.weight(1f))
                            // Toggling writes directly to auth.useBiometrics, and the switch
                            // re-reads that value for its checked state.
                            Switch(
                                checked = auth.useBiometrics,
                                onCheckedChange = { auth.useBiometrics = it },
                                colors = SwitchDefaults.colors(checkedTrackColor = Theme.brand),
                            )
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // Change PIN only raises the flag that shows ChangePinSheet above. Lock
                        // now calls auth.lock() immediately, with no confirmation.
                        SecondaryButton("Change PIN", Modifier.weight(1f)) { changingPin = true }
                        SecondaryButton("Lock now", Modifier.weight(1f)) { auth.lock() }
                    }
                }

                // Wallet.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Eyebrow("Wallet")
                    Text(
                        store.wallet.address, color = Theme.ink,
                        fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
                    )
                    Hairline()
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // While hidden, the key is masked with a fixed run of 26 bullets that
                        // doesn't depend on the key's length. When revealed, the exported key may
                        // wrap to at most 3 lines.
                        Text(
                            if (revealSecret) store.wallet.exportedSecretKey else "•".repeat(26),
                            Modifier.weight(1f),
                            color = if (revealSecret) Theme.ink else Theme.inkTertiary,
                            fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Monospace,
                            maxLines = if (revealSecret) 3 else 1,
                        )
                        // Tapping plays a haptic tick and flips revealSecret, which switches both
                        // this label and the key text beside it.
                        Text(
                            if (revealSecret) "Hide" else "Reveal",
                            Modifier.clickableNoRipple { haptics.tap(); revealSecret = !revealSecret },
                            color = Theme.inkSecondary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, fontFamily = jakarta,
                        )
                    }
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        SecondaryButton("Copy", Modifier.weight(1f)) { store.copyAddress() }
                        // Clears the text and error left from any earlier attempt before opening
                        // the sheet, so a rejected key doesn't reappear.
                        SecondaryButton("Import key", Modifier.weight(1f)) {
                            importText = ""; importFailed = false; showImport = true
                        }
                    }
                    // This link only asks for confirmation, and the AlertDialog at the end of
                    // SettingsView performs the replacement.
                    Text(
                        "Create a new wallet",
                        Modifier.fillMaxWidth().padding(top = 2.dp).clickableNoRipple { haptics.tap(); confirmNewWallet = true },
                        color = Theme.inkTertiary, fontSize = 14.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta,
                        textAlign = TextAlign.Center,
                    )
                }

                // Network.
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Eyebrow("Network")
                    // Cluster chips appear only when more than one cluster is selectable.
                    // Otherwise a fixed notice takes the place of the picker.
                    if (SolanaCluster.selectable.size > 1) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            SolanaCluster.selectable.forEach { cluster ->
                                Chip(cluster.label, selected = store.cluster == cluster) { store.cluster = cluster }
                            }
                        }
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(Icons.Rounded.VerifiedUser, null, Modifier.size(15.dp), tint = Theme.brand)
                            Text("Solana mainnet — every tap moves real SOL.", color = Theme.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta)
                        }
                    }
                    Box(Modifier.fillMaxWidth().height(54.dp).glass(CircleShape).padding(horizontal = 18.dp), Alignment.CenterStart) {
                        // The placeholder and the field share this Box, so the grey hint sits
                        // under the field only while rpcOverride is empty.
                        if (store.rpcOverride.isEmpty()) {
                            Text("RPC endpoint (optional)", color = Theme.inkTertiary, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                        }
                        BasicTextField(
                            value = store.rpcOverride,
                            onValueChange = { store.rpcOverride = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = TextStyle(color = Theme.ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                            singleLine = true,
                            cursorBrush = SolidColor(Theme.brand),
                        )
                    }
                    Text(
                        "Solana's public endpoint is rate-limited and will drop requests under load. " +
                            "Paste your own (Helius, QuickNode, Triton) for anything real.",
                        color = Theme.inkTertiary, fontSize = 13.sp, fontFamily = jakarta,
                    )
                    // The faucet button appears only when the current cluster's supportsAirdrop is
                    // true, so switching clusters shows or hides it.
                    if (store.cluster.supportsAirdrop) {
                        PrimaryButton(
                            "Get 1 SOL from the faucet",
                            Modifier.padding(top = 4.dp),
                            loading = airdropping,
                        ) { scope.launch { airdropping = true; store.requestAirdrop(); airdropping = false } }
                    }
                }

                // The larger 104dp bottom padding applies when showsBack is false.
                Text(
                    "Your key lives in this device's hardware-backed keystore and signs every payment locally. Nothing is uploaded.",
                    Modifier.fillMaxWidth().padding(bottom = if (showsBack) 20.dp else 104.dp),
                    color = Theme.inkTertiary, fontSize = 13.sp, fontFamily = jakarta, textAlign = TextAlign.Center,
                )
            }
        }
    }

    // Confirming clears the flag first and then calls store.newWallet(). Dismissing or cancelling
    // only clears the flag.
    if (confirmNewWallet) {
        AlertDialog(
            onDismissRequest = { confirmNewWallet = false },
            title = { Text("Create a new wallet?") },
            text = { Text("This replaces the current wallet in this app. Its key isn't backed up anywhere — export it first if you still need the SOL in it.") },
            confirmButton = { TextButton({ confirmNewWallet = false; store.newWallet() }) { Text("Create new") } },
            dismissButton = { TextButton({ confirmNewWallet = false }) { Text("Cancel") } },
        )
    }
}

// MARK: - Import key

@Composable
private fun ImportKeySheet(
    secretText: String,
    failed: Boolean,
    onChange: (String) -> Unit,
    onImport: () -> Unit,
    onClose: () -> Unit,
) {
    // The sheet is stateless: it draws AppBackground behind its content and receives the text, the
    // failure flag and every action from its caller.
    Box(Modifier.fillMaxSize()) {
        AppBackground()
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter)) {
        // The title is centred by the Box, while a full-width Row drawn over it uses a weighted
        // Spacer to push Close to the right edge.
        Box(Modifier.fillMaxWidth().height(52.dp).padding(top = 4.dp), Alignment.Center) {
            Eyebrow("Import a key")
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                Text("Close", Modifier.clickableNoRipple(onClose), color = Theme.brand, fontSize = 17.sp, fontWeight = FontWeight.Medium, fontFamily = jakarta)
            }
        }
        Column(
            Modifier.verticalScroll(rememberScrollState()).imePadding().padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            Text(
                "Replaces the current wallet. If you still need the SOL in it, export its key first — it isn't backed up anywhere once you import another.",
                color = Theme.inkSecondary,
                fontSize = 14.sp,
                fontFamily = jakarta
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Eyebrow("Secret key")
                Box(Modifier.fillMaxWidth().glass(RoundedCornerShape(16.dp)).padding(14.dp)) {
                    // The hint is shown only while the text is empty, so it never overlaps typed
                    // input.
                    if (secretText.isEmpty()) {
                        Text("Paste the secret key — base58 or the JSON byte array", color = Theme.inkTertiary, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
                    }
                    // The field isn't single-line, so a pasted JSON byte array can wrap over
                    // several lines.
                    BasicTextField(
                        value = secretText,
                        onValueChange = onChange,
                        textStyle = TextStyle(color = Theme.ink, fontSize = 14.sp, fontFamily = FontFamily.Monospace),
                        cursorBrush = SolidColor(Theme.brand),
                    )
                }
                // The error stays visible until the caller clears failed, which SettingsView does
                // on the next edit.
                if (failed) {
                    Text("That doesn't look like a Solana secret key.", color = Theme.danger, fontSize = 13.sp, fontFamily = jakarta)
                }
            }
            // Enabled only when the trimmed text is non-empty, so whitespace alone keeps it
            // disabled. The trim applies to this check only, and onImport still receives the text
            // as typed.
            PrimaryButton("Import", enabled = secretText.trim().isNotEmpty(), onClick = onImport)
            Spacer(Modifier.height(20.dp))
        }
    }
    }
}

// The activity list screen: a header with an optional "Clear" action, then either an empty-state
// message or a scrollable list of activities. Entries with a signature that are not AirDrops
// open their explorer page when tapped.
@Composable
fun ActivityListView(showsBack: Boolean = true, onBack: () -> Unit) {
    // activity supplies openUrl, which is used below to open explorer pages.
    val store = LocalAppStore.current
    val activity = LocalActivity.current
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter)) {
            // trailingTitle becomes null when the list is empty, so Clear is offered only when
            // there are entries, and tapping it calls store.clearActivity().
            ScreenHeader("Activity", onBack = if (showsBack) onBack else null, trailingTitle = if (store.activity.isEmpty()) null else "Clear", onTrailing = { store.clearActivity() })
            if (store.activity.isEmpty()) {
                // weight(1f) gives the empty-state Box all the height left under the header, which
                // centres the message on the screen.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("Nothing here yet.", color = Theme.inkTertiary, fontSize = 15.sp, fontFamily = jakarta)
                }
            } else {
                // The scrolling column takes the remaining height and applies the same 20dp or
                // 104dp bottom padding as SettingsView, depending on showsBack.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(top = 8.dp, bottom = if (showsBack) 20.dp else 104.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    // A Hairline goes before every entry except the first, so n entries get n−1
                    // dividers; for example, 3 entries get 2.
                    store.activity.forEachIndexed { index, entry ->
                        if (index > 0) Hairline()
                        // Copying the signature into a local val lets the null check smart-cast it
                        // for use inside the click lambda.
                        val sig = entry.signature
                        // Airdrops and entries without a signature render as plain rows with no
                        // tap action.
                        if (sig != null && entry.direction != Activity.Direction.AIRDROP) {
                            Box(Modifier.clickableNoRipple {
                                // The URL comes from the currently selected store.cluster and the
                                // entry's signature.
                                activity.openUrl(store.cluster.explorerUrl(sig))
                            }) { ActivityRow(entry) }
                        } else ActivityRow(entry)
                    }
                }
            }
        }
    }
}
