package com.solnomex.taply.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Rövid késleltetés után üríti a PIN-t és a megerősítést, és visszalép a PIN-lépésre. */
internal suspend fun resetOnboardingPin(
    confirm: MutableState<String>,
    pin: MutableState<String>,
    step: MutableState<Step>,
) {
    delay(450)
    // Clear both values before switching back, so the PIN step starts empty.
    confirm.value = ""
    pin.value = ""
    step.value = Step.PIN
}
