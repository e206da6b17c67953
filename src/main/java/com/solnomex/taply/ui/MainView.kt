/*
 * Builds the app's root screen: a crossfading tab area over a shared background, a timed toast
 * banner, a floating bottom tab bar, and full-screen pay and receive flows drawn above all of it.
 * MainView keeps the selected tab and the two flow flags in remembered state, while toast text and
 * activity come from the store provided through LocalAppStore. TabBar holds no tab state: it
 * reports taps through onSelect, and MainView writes the new tab back, which drives both the
 * Crossfade and the bar's highlighted slot.
 */
package com.solnomex.taply.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Contactless
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.rounded.Contactless as RoundedContactless
import androidx.compose.material.icons.rounded.History as RoundedHistory
import androidx.compose.material.icons.rounded.Home as RoundedHome
import androidx.compose.material.icons.rounded.Person as RoundedPerson
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solnomex.taply.LocalAppStore
import com.solnomex.taply.model.Activity
import kotlinx.coroutines.delay

/**
 * Pay and receive are flags rather than tabs, so they can open from Home or Connect without
 * changing the tab underneath.
 */
@Composable
fun MainView() {
    val store = LocalAppStore.current
    var tab by remember { mutableStateOf(Tab.HOME) }
    var showPay by remember { mutableStateOf(false) }
    var showReceive by remember { mutableStateOf(false) }

    // Back returns to Home only from another tab and only while no full-screen flow is open; on
    // Home the handler is disabled, so back falls through to default handling.
    BackHandler(enabled = tab != Tab.HOME && !showPay && !showReceive) { tab = Tab.HOME }
    // Remembered per store so Home and Connect share one callback; resetFlow runs before showPay
    // is set, so each payment opens on a reset flow.
    val startPaying = remember(store) { { store.resetFlow(); showPay = true } }

    Box(Modifier.fillMaxSize()) {
        AppBackground()

        Crossfade(targetState = tab, animationSpec = tween(220), label = "tab") { current ->
            when (current) {
                Tab.HOME -> HomeView(onPay = startPaying, onRequest = { showReceive = true })
                Tab.HISTORY -> ActivityListView(false, onBack = {})
                Tab.CONNECT -> ConnectView(onPay = startPaying, onRequest = { showReceive = true })
                Tab.PROFILE -> SettingsView(false, onBack = {})
            }
        }

        // Global toast
        val toastMessage = store.toast
        // Keyed on the toast value: a new message restarts the effect and cancels the running
        // delay, so each message shows for about 2.6 seconds before being cleared, which hides the
        // banner.
        LaunchedEffect(store.toast) {
            if (store.toast != null) {
                delay(2600)
                store.toast = null
            }
        }
        AnimatedVisibility(
            visible = toastMessage != null,
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut(),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .statusBarsPadding()
                .padding(top = 6.dp),
        ) {
            // The content can still compose during the fade-out after the toast is cleared, so the
            // fallback keeps the argument non-null.
            ToastView(store.toast ?: "")
        }

        // True if any activity entry is pending; an empty list gives false and no badge.
        val pendingBadge = store.activity.any { it.status == Activity.Status.PENDING }
        TabBar(
            tab = tab,
            onSelect = { tab = it },
            modifier = Modifier.align(Alignment.BottomCenter),
            pending = pendingBadge,
        )
    }

    // Full-screen flows above everything.
    if (showPay) PayView(onClose = { showPay = false })
    // Declared after the Box, so these flows draw over the tabs, toast and tab bar.
    if (showReceive) ReceiveView(onClose = { showReceive = false })
}

/**
 * Draws a pill-shaped bar lifted above the navigation bar inset; the selected slot swaps to its
 * rounded icon and gets a translucent highlight behind it.
 */
@Composable
fun TabBar(tab: Tab, onSelect: (Tab) -> Unit, modifier: Modifier = Modifier, pending: Boolean = false) {
    val haptics = rememberHaptics()
    // Each slot: tab, (inactive outlined icon to active rounded icon), label
    val slots = listOf(
        Triple(Tab.HOME, Icons.Outlined.Home to Icons.Rounded.RoundedHome, "Home"),
        Triple(Tab.HISTORY, Icons.Outlined.History to Icons.Rounded.RoundedHistory, "History"),
        Triple(Tab.CONNECT, Icons.Outlined.Contactless to Icons.Rounded.RoundedContactless, "Connect"),
        Triple(Tab.PROFILE, Icons.Outlined.Person to Icons.Rounded.RoundedPerson, "Profile"),
    )
    Row(
        modifier = modifier
            .windowInsetsPadding(WindowInsets.navigationBars)
            .padding(horizontal = 24.dp, vertical = 6.dp)
            .fillMaxWidth()
            .height(64.dp)
            .glass(CircleShape, tint = Theme.ink.copy(alpha = 0.94f)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each slot takes weight 1f, giving four equal-width tap targets; haptics play before the
        // tab is reported.
        slots.forEach { (target, glyphs, label) ->
            val active = tab == target
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(64.dp)
                    .clickableNoRipple { haptics.tap(); onSelect(target) },
                contentAlignment = Alignment.Center,
            ) {
                if (active) {
                    Box(
                        Modifier
                            .width(84.dp)
                            .height(48.dp)
                            .background(Color.White.copy(alpha = 0.16f), CircleShape),
                    )
                }
                // Connect keeps the brand colour while unselected; every other icon, and Connect
                // when selected, is white.
                Icon(
                    if (active) glyphs.second else glyphs.first,
                    label,
                    modifier = Modifier.size(26.dp),
                    tint = if (target == Tab.CONNECT && !active) Theme.brandLight else Color.White,
                )
                // With the 26 dp icon centred, the 13 dp and -11 dp offsets place the dot at the
                // icon's right edge near its top.
                if (pending && target == Tab.HISTORY) {
                    // Pending badge dot
                    Box(
                        Modifier
                            .align(Alignment.Center)
                            .offset(x = 13.dp, y = (-11).dp)
                            .size(8.dp)
                            .background(Theme.brandLight, CircleShape),
                    )
                }
            }
        }
    }
}
