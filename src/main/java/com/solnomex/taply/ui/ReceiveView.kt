/*
 * Shows a payment-request screen. The user types an optional SOL amount and note, then "Start tap"
 * asks for the nearby-devices permission and, if granted, has the shared AppStore start receiving.
 * Local state (amountText, note, armed) only drives the entry form. Once armed, the body and the
 * bottom buttons follow store.phase. Every exit path goes through close, which cancels the tap in
 * the store before calling onClose.
 */
package com.solnomex.taply.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Notes
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.LocalActivity
import com.solnomex.taply.LocalAppStore
import com.solnomex.taply.core.lamportsToSolString
import com.solnomex.taply.core.toLamports
import com.solnomex.taply.store.AppStore

@Composable
fun ReceiveView(onClose: () -> Unit) {
    val store = LocalAppStore.current
    val activity = LocalActivity.current
    var amountText by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var armed by remember { mutableStateOf(false) }
    // Input that is empty or not a number gives null here and becomes 0L. Every later check treats
    // 0 as "no amount", so the payer picks one; for example "abc" asks for nothing.
    val requestedLamports = amountText.toDoubleOrNull()?.toLamports() ?: 0L

    // The amount is a remember key, so the lambda always holds the amount currently parsed. The
    // note is read through its state delegate when the lambda runs, so it needs no key.
    val arm = remember(activity, store, requestedLamports) {
        {
            // The screen is armed before the permission result comes back. On denial the status
            // area then renders whatever phase failTap leaves the store in, rather than returning
            // to the form.
            armed = true
            activity.requestNearbyPermissions { granted ->
                if (granted) {
                    // An empty note is passed as null, not as an empty string.
                    store.startReceiving(requestedLamports, note.ifEmpty { null })
                } else {
                    store.failTap(
                        "Taply needs the nearby-devices permission to be found by the other phone. You can grant it in Settings → Apps → Taply → Permissions.",
                    )
                }
            }
        }
    }

    // Every way out cancels the store's tap before leaving: header back, system back, Done, Close
    // and Cancel. Calling onClose alone would leave the store in its current phase.
    val close = remember(store, onClose) {
        {
            store.cancelTap()
            onClose()
        }
    }

    // Sends system back through the same cancel path as the on-screen buttons.
    BackHandler { close() }

    Box(Modifier.fillMaxSize()) {
        AppBackground()

        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter)) {
            ScreenHeader(title = if (armed) "Ready to receive" else "Request", onBack = close)

            Box(Modifier.weight(1f).fillMaxWidth()) {
                if (!armed) {
                    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Spacer(Modifier.weight(1f))
                        AmountEntry(
                            eyebrow = "You're asking for",
                            text = amountText,
                            onTextChange = { amountText = it },
                            footnote = if (requestedLamports > 0)
                                "They'll see this amount pre-filled"
                            else
                                "Leave it empty to let them choose",
                        )
                        Row(
                            Modifier
                                .padding(top = 28.dp)
                                .fillMaxWidth()
                                .height(54.dp)
                                .glass(CircleShape)
                                .padding(horizontal = 18.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(Icons.Rounded.Notes, null, Modifier.size(17.dp), tint = Theme.inkTertiary)
                            Box(Modifier.weight(1f)) {
                                // Both children share the Box, so this placeholder is drawn under
                                // the field only while the note is empty.
                                if (note.isEmpty()) {
                                    Text("Add a note (optional)", color = Theme.inkTertiary, fontSize = 16.sp, fontFamily = jakarta)
                                }
                                BasicTextField(
                                    value = note,
                                    onValueChange = { note = it.take(80) },
                                    textStyle = TextStyle(color = Theme.ink, fontSize = 16.sp, fontFamily = jakarta),
                                    singleLine = true,
                                    cursorBrush = SolidColor(Theme.brand),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                        // Weights of 1 above and 2 below place the entry block one third of the
                        // way down the free height.
                        Spacer(Modifier.weight(2f))
                    }
                } else {
                    // Binding the phase to a val lets the Success and Failed branches use the
                    // smart cast to read phase.entry and phase.message.
                    when (val phase = store.phase) {
                        is AppStore.Phase.Idle, is AppStore.Phase.Searching -> {
                            Centred { StatusBlock("Waiting for a tap",
                                subtitle = if (requestedLamports > 0) "Asking for ${lamportsToSolString(requestedLamports)} SOL"
                                else "They'll choose the amount") }
                        }
                        is AppStore.Phase.Linked,
                        is AppStore.Phase.AmountEntry,
                        is AppStore.Phase.Confirm -> {
                            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
                                // The counterparty can still be null in these phases. The line is
                                // then omitted and the message says "They".
                                val peer = store.counterparty
                                if (peer != null) {
                                    PeerLine(peer, Modifier.padding(top = 8.dp))
                                }
                                Spacer(Modifier.weight(1f))
                                val who = peer?.name ?: "They"
                                val msg = if (requestedLamports > 0)
                                    "$who is confirming ${lamportsToSolString(requestedLamports)} SOL on their phone."
                                else "$who is choosing an amount on their phone."
                                StatusBlock("Waiting for approval", subtitle = msg)
                                Spacer(Modifier.weight(2f))
                            }
                        }
                        is AppStore.Phase.Signing -> Centred {}
                        is AppStore.Phase.Settling -> Centred { StatusBlock("Confirming on ${store.cluster.label}", subtitle = "Almost there.") }
                        is AppStore.Phase.Success -> ResultBlock(phase.entry, store.cluster, onExplorer = { activity.openUrl(it) })
                        is AppStore.Phase.Failed -> FailureBlock(phase.message)
                    }
                }
            }

            Box(Modifier.navigationBarsPadding().imePadding().padding(bottom = 6.dp)) {
                // The branches are checked in order. The form state comes first, then Success and
                // Failed. Any other phase gets Cancel, except Signing and Settling, where no
                // button is drawn, so the tap cannot be cancelled from here.
                when {
                    !armed -> ActionBar { PrimaryButton("Start tap", onClick = { arm() }) }
                    store.phase is AppStore.Phase.Success -> ActionBar { PrimaryButton("Done", onClick = { close() }) }
                    store.phase is AppStore.Phase.Failed -> ActionBar {
                        // Retrying calls arm again: it asks for the permission again and restarts
                        // receiving. The form is hidden while armed, so the amount and note are
                        // the ones entered before the first attempt.
                        PrimaryButton("Try again", onClick = { arm() })
                        SecondaryButton("Close", tint = Theme.inkSecondary, onClick = { close() })
                    }
                    store.phase !is AppStore.Phase.Signing && store.phase !is AppStore.Phase.Settling ->
                        ActionBar { SecondaryButton("Cancel", tint = Theme.inkSecondary, onClick = { close() }) }
                }
            }
        }
    }
}
