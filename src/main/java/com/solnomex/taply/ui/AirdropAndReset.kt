package com.solnomex.taply.ui

import androidx.compose.runtime.MutableState
import com.solnomex.taply.store.AppStore

/** Airdrop lefut, majd az airdropping állapot visszaáll. */
internal suspend fun airdropAndReset(store: AppStore, airdropping: MutableState<Boolean>) {
    store.requestAirdrop()
    // Reset runs only after requestAirdrop returns normally.
    airdropping.value = false
}
