/*
 * Renders the wallet home screen: a header with the logo and display name, a balance section with
 * address, cluster and refresh controls, and a short recent-activity list. All shown data is read
 * from the store provided through LocalAppStore. The balance is refreshed once when the screen
 * enters composition and again on each tap of the refresh button. When there is no activity, an
 * empty state offers pay and request buttons that call the caller's onPay and onRequest callbacks.
 */
package com.solnomex.taply.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.SettingsInputAntenna
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.R
import com.solnomex.taply.core.solString
import com.solnomex.taply.LocalAppStore
import kotlinx.coroutines.launch

/**
 * Holds no state of its own and recomposes from whatever the store exposes, so changes to
 * displayName, balance, error, refresh state or activity show up here without extra wiring.
 */
@Composable
fun HomeView(onPay: () -> Unit, onRequest: () -> Unit) {
    val store = LocalAppStore.current
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()

    // The Unit key never changes, so this runs once per entry into composition rather than on
    // every recomposition; leaving and re-entering the screen triggers another refresh.
    LaunchedEffect(Unit) { store.refreshBalance() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The 104 dp bottom padding is inside the scrolling column, so the last rows can still be
        // scrolled clear of the screen's bottom edge.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .statusBarsPadding().padding(horizontal = Theme.gutter)
                .padding(bottom = 104.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Image(painterResource(R.drawable.app_logo), null, Modifier.height(26.dp))
                Text("Taply", color = Theme.ink, fontSize = 19.sp, fontFamily = jakarta, fontWeight = FontWeight.SemiBold)
                // The weighted spacer takes all leftover width, pushing the display name to the
                // trailing edge; maxLines = 1 keeps a long name from wrapping the header.
                Spacer(Modifier.weight(1f))
                Text(
                    store.displayName,
                    color = Theme.inkSecondary,
                    fontSize = 15.sp,
                    fontFamily = jakarta,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
            }

            Column(
                Modifier.padding(top = 30.dp, bottom = 34.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Eyebrow("Balance")
                BigAmount(solString(store.solBalance))
                // The error line appears only while balanceError is non-null and names the current
                // cluster, so it clears as soon as the store drops the error.
                store.balanceError?.let {
                    Text(
                        "Couldn't reach ${store.cluster.label} — $it",
                        color = Theme.inkSecondary,
                        fontSize = 13.sp,
                        fontFamily = jakarta,
                    )
                }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The pill is wrapped in a clickable Box so a tap gives haptic feedback and
                    // then copies the wallet address.
                    Box(Modifier.clickableNoRipple { haptics.tap(); store.copyAddress() }) {
                        InfoPill(store.wallet.shortAddress, icon = Icons.Rounded.ContentCopy)
                    }
                    InfoPill(store.cluster.label, icon = Icons.Rounded.SettingsInputAntenna)
                    Spacer(Modifier.weight(1f))
                    // The transition runs continuously; its angle is used only while isRefreshing
                    // is true and otherwise replaced by 0f. It goes from 0 to 360 degrees over
                    // 1000 ms linearly and restarts, so the icon turns once per second with no
                    // visible jump, since 360 and 0 look the same.
                    val inf = rememberInfiniteTransition(label = "refresh")
                    val angle by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart), label = "angle")
                    Box(
                        Modifier.size(34.dp).glass(CircleShape, elevation = 4.dp).clickableNoRipple {
                            // The refresh runs in the composition-bound scope, so it is cancelled
                            // if the screen leaves composition; each tap launches a new refresh
                            // call.
                            haptics.tap(); scope.launch { store.refreshBalance() }
                        },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.Refresh, "Refresh", Modifier.size(15.dp)
                                .rotate(if (store.isRefreshing) angle else 0f),
                            tint = Theme.inkSecondary,
                        )
                    }
                }
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                Eyebrow("Recent", Modifier.padding(bottom = 4.dp))
                // In the empty state both buttons get weight 1f, so they split the row's width
                // equally.
                if (store.activity.isEmpty()) {
                    Column(Modifier.padding(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
                        Text("No taps yet. Hold two phones together to move SOL.", color = Theme.inkTertiary, fontSize = 15.sp, fontFamily = jakarta)
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            PrimaryButton("Tap to pay", onClick = onPay, modifier = Modifier.weight(1f))
                            SecondaryButton("Request", onClick = onRequest, modifier = Modifier.weight(1f))
                        }
                    }
                } else {
                    // Shows at most six entries: a list of 10 shows its first 6. A hairline goes
                    // before every row except the first, so n rows get n - 1 dividers.
                    store.activity.take(6).forEachIndexed { i, a ->
                        if (i > 0) Hairline()
                        ActivityRow(a)
                    }
                }
            }
        }

    }

}
