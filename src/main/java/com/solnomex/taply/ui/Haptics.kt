package com.solnomex.taply.ui

import android.os.Build
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/**
 * Maps each haptic intent to a built-in [HapticFeedbackConstants] value and plays it
 * through View.performHapticFeedback().
 */
class Haptics(private val view: View) {
    /**
     * Below API 30, success() plays this same constant, so tap and success feel alike there.
     */
    fun tap() {
        perform(HapticFeedbackConstants.VIRTUAL_KEY)
    }

    fun thud() {
        perform(HapticFeedbackConstants.LONG_PRESS)
    }

    fun success() {
        // CONFIRM needs API 30; older versions fall back to VIRTUAL_KEY.
        perform(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.CONFIRM
            } else {
                HapticFeedbackConstants.VIRTUAL_KEY
            },
        )
    }

    fun failure() {
        // REJECT needs API 30; older versions fall back to LONG_PRESS.
        perform(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                HapticFeedbackConstants.REJECT
            } else {
                HapticFeedbackConstants.LONG_PRESS
            },
        )
    }

    /**
     * The returned flag is ignored; whether the device vibrates is left to the view and system
     * settings.
     */
    private fun perform(constant: Int) {
        view.performHapticFeedback(constant)
    }
}

@Composable
fun rememberHaptics(): Haptics {
    val view = LocalView.current
    // Keyed on view: a different host view yields a fresh Haptics.
    return remember(view) { Haptics(view) }
}
