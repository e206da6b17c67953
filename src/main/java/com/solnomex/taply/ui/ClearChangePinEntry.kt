package com.solnomex.taply.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Elutasítás után rövid késleltetéssel üríti a bevitelt és törli a hibajelzést. */
internal suspend fun clearChangePinEntry(entry: MutableState<String>, wrong: MutableState<Boolean>) {
    // Cancelled during this delay, the entry and error flag stay unchanged.
    delay(450)
    entry.value = ""
    wrong.value = false
}
