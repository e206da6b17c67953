package com.solnomex.taply.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    // Keyed on view: a different host view yields a fresh Haptics.
    return remember(view) { Haptics(view) }
}
