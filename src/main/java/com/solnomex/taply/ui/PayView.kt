/*
 * Compose screen for the payer's side of a phone-to-phone payment. On entry it asks for the nearby
 * permissions and starts the store's paying flow. After that it only renders what store.phase
 * says, switching on it twice: once for the main content and once for the bottom action bar. The
 * amount the user types is kept as local text and compared against store.lamports to block
 * overspending. Every exit path goes through close(), which cancels the tap in the store before
 * handing control back through onClose.
 */
package com.solnomex.taply.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Smartphone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.LocalActivity
import com.solnomex.taply.LocalAppStore
import com.solnomex.taply.core.lamportsToSolString
import com.solnomex.taply.core.solString
import com.solnomex.taply.core.toLamports
import com.solnomex.taply.store.AppStore

@Composable
fun PayView(onClose: () -> Unit) {
    val store = LocalAppStore.current
    val activity = LocalActivity.current
    // Raw text typed by the user, kept across recompositions and parsed again on each one; it
    // starts empty, so enteredLamports starts at 0.
    var amountText by remember { mutableStateOf("") }

    // Ask for the nearby permissions, then start looking for the other phone.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this request once when the screen enters composition, not on
        // every recomposition. A denial reports a message through failTap instead of starting the
        // search.
        activity.requestNearbyPermissions { granted ->
            if (granted) {
                store.startPaying()
            } else {
                store.failTap(
                    "Taply needs the nearby-devices permission to find the other phone. " +
                        "You can grant it in Settings → Apps → Taply → Permissions."
                )
            }
        }
    }

    // Cancels the store's tap before leaving so the session stops with the screen. System back,
    // the header back arrow, Decline, Done, Close and Cancel all route through here.
    fun close() {
        store.cancelTap()
        onClose()
    }
    BackHandler { close() }

    // Any text that does not parse as a Double, including the empty string or "abc", becomes 0L.
    // That keeps the Pay button disabled and shows "Enter an amount".
    val enteredLamports = amountText.toDoubleOrNull()?.toLamports() ?: 0L
    // The comparison uses store.lamports; solBalance is only used to format the balance shown to
    // the user.
    val overspending = enteredLamports > store.lamports

    Box(Modifier.fillMaxSize()) {
        AppBackground()
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter),
        ) {
            ScreenHeader("Tap to pay", onBack = { close() })

            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Binding the phase to a val lets each branch smart-cast and read that phase's own
                // fields, such as lamports and note in Confirm.
                when (val phase = store.phase) {
                    is AppStore.Phase.Idle, is AppStore.Phase.Searching -> Searching(store)

                    is AppStore.Phase.Linked -> {
                        Centred {
                            // Falls back to "them" when no counterparty is known yet.
                            val name = store.counterparty?.name ?: "them"
                            StatusBlock(
                                "Connected",
                                subtitle = "Waiting for $name to name an amount…",
                            )
                        }
                    }

                    is AppStore.Phase.AmountEntry -> Centred {
                        // With no counterparty the eyebrow reads just "Paying " followed by
                        // nothing.
                        val who = store.counterparty?.name ?: ""
                        AmountEntry(
                            eyebrow = "Paying $who",
                            text = amountText,
                            onTextChange = { amountText = it },
                            footnote = if (overspending) "That's more than your balance of ${solString(store.solBalance)} SOL"
                            else "Available ${solString(store.solBalance)} SOL",
                            footnoteAlarming = overspending,
                        )
                    }

                    is AppStore.Phase.Confirm -> Column(Modifier.fillMaxSize()) {
                        // The 1:2 spacer weights around the amount block put it about a third of
                        // the way down, below the peer line.
                        store.counterparty?.let {
                            PeerLine(it, modifier = Modifier.padding(top = 8.dp))
                        }
                        Spacer(Modifier.weight(1f))
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Eyebrow("They're asking for")
                            BigAmount(lamportsToSolString(phase.lamports))
                            // A null or empty note is not shown at all.
                            phase.note?.takeIf { it.isNotEmpty() }?.let {
                                Text(it, color = Theme.ink, fontSize = 16.sp, fontFamily = jakarta)
                            }
                            // This uses the same test as the Confirm button's enabled flag, so the
                            // warning appears exactly when paying is blocked.
                            Text(
                                if (phase.lamports > store.lamports)
                                    "Not enough SOL — you have ${solString(store.solBalance)}"
                                else
                                    "Network fee 0.000005 · Balance ${solString(store.solBalance)}",
                                color = Theme.inkTertiary,
                                fontSize = 14.sp,
                                fontFamily = jakarta,
                                textAlign = TextAlign.Center,
                            )
                        }
                        Spacer(Modifier.weight(2f))
                    }

                    is AppStore.Phase.Signing -> Centred {
                        StatusBlock(
                            "Approve in your wallet",
                            subtitle = "Confirm the payment in the wallet you chose.",
                        )
                    }

                    is AppStore.Phase.Settling -> Centred {
                        StatusBlock(
                            "Confirming on ${store.cluster.label}",
                            subtitle = "Usually takes a second or two.",
                        )
                    }

                    is AppStore.Phase.Success -> ResultBlock(
                        entry = phase.entry,
                        cluster = store.cluster,
                        onExplorer = { url -> activity.openUrl(url) },
                    )

                    is AppStore.Phase.Failed -> FailureBlock(phase.message)
                }
            }

            // Navigation-bar and keyboard insets keep the buttons visible while the amount field
            // has focus.
            Box(Modifier.navigationBarsPadding().imePadding().padding(bottom = 6.dp)) {
                // store.phase is read again here, so the action bar always matches the content
                // above it.
                when (val phase = store.phase) {
                    is AppStore.Phase.AmountEntry -> ActionBar {
                        // The title repeats amountText exactly as typed, so "1.50" shows as "Pay
                        // 1.50 SOL".
                        PrimaryButton(
                            title = if (enteredLamports > 0L) "Pay ${amountText} SOL" else "Enter an amount",
                            enabled = enteredLamports > 0L && !overspending,
                        ) { store.pay(enteredLamports, null) }
                    }

                    is AppStore.Phase.Confirm -> ActionBar {
                        PrimaryButton(
                            "Confirm & pay",
                            enabled = phase.lamports <= store.lamports,
                        ) { store.pay(phase.lamports, phase.note) }
                        SecondaryButton("Decline", tint = Theme.inkSecondary) { close() }
                    }

                    is AppStore.Phase.Success -> ActionBar {
                        PrimaryButton("Done") { close() }
                    }

                    is AppStore.Phase.Failed -> ActionBar {
                        PrimaryButton("Try again") {
                            // Retrying asks for permissions again and restarts paying only if they
                            // are granted. A denial here leaves the failure screen as it is, with
                            // no new message.
                            activity.requestNearbyPermissions { granted ->
                                if (granted) store.startPaying()
                            }
                        }
                        SecondaryButton("Close", tint = Theme.inkSecondary) { close() }
                    }

                    // No actions while the wallet or the network is working.
                    is AppStore.Phase.Signing, is AppStore.Phase.Settling -> {}

                    else -> ActionBar {
                        // This covers the remaining phases, Idle, Searching and Linked, where the
                        // only action is to back out.
                        SecondaryButton("Cancel", tint = Theme.inkSecondary) { close() }
                    }
                }
            }
        }
    }
}

@Composable
private fun Searching(store: AppStore) {
    // collectAsState recomposes this block whenever the session's nearby list changes.
    val nearby by store.session.nearby.collectAsState()
    val haptics = rememberHaptics()
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.weight(1f))
        StatusBlock(
            "Looking for a phone",
            subtitle = "Bring the two phones close together. They'll link on their own.",
        )
        // With zero or one nearby phone no list is drawn, only the status text.
        if (nearby.size > 1) {
            // With more than one phone nearby, let the user pick one.
            Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
                nearby.forEachIndexed { i, peer ->
                    if (i > 0) Hairline()
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickableNoRipple { haptics.tap(); store.session.invite(peer) }
                            .padding(vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Icon(Icons.Rounded.Smartphone, null, tint = Theme.ink, modifier = Modifier.size(18.dp))
                        Text(peer.name, color = Theme.ink, fontSize = 16.sp, fontFamily = jakarta, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.weight(1f))
                        Icon(Icons.Rounded.ChevronRight, null, tint = Theme.inkTertiary, modifier = Modifier.size(16.dp))
                    }
                }
            }
        }
        Spacer(Modifier.weight(2f))
    }
}

/**
 * Lays content out with spacers weighted 1 and 2, so one third of the free height sits above it
 * and two thirds below. For example, 300dp of spare height gives 100dp above and 200dp below.
 */
@Composable
fun Centred(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.weight(1f))
        content()
        Spacer(Modifier.weight(2f))
    }
}
