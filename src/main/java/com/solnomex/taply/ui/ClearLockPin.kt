package com.solnomex.taply.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Rossz PIN után rövid késleltetéssel ürítjük a bevitelt (újrapróbálkozás). */
internal suspend fun clearLockPin(pin: MutableState<String>, wrong: MutableState<Boolean>) {
    // Same 450 ms pause as the onboarding and change-PIN resets.
    delay(450)
    pin.value = ""
    wrong.value = false
}
