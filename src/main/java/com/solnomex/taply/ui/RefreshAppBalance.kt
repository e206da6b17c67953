/*
 * Suspends the caller until the store's refreshBalance call returns.
 */
package com.solnomex.taply.ui

import com.solnomex.taply.store.AppStore

/** Egyenleg frissítése. */
internal suspend fun refreshAppBalance(store: AppStore) {
    store.refreshBalance()
}
