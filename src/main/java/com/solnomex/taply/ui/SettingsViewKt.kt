/*
 * Settings-screen UI state is kept in Compose MutableState objects owned by the caller, and each
 * pair of private helpers just reads or writes one of them through .value. startAirdrop raises the
 * airdropping flag, launches the store's airdrop request in the given scope, and lowers the flag
 * once that call returns. FullScreenSheet shows content in an edge-to-edge dialog.
 */
package com.solnomex.taply.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.solnomex.taply.store.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading .value during composition subscribes the reader to this state, so a later write through
 * a setter triggers recomposition.
 */
private fun isChangingPin(changingPinDelegate: MutableState<Boolean>): Boolean = changingPinDelegate.value

private fun setChangingPin(changingPinDelegate: MutableState<Boolean>, value: Boolean) {
  changingPinDelegate.value = value
}

private fun isRevealSecret(revealSecretDelegate: MutableState<Boolean>): Boolean = revealSecretDelegate.value

private fun setRevealSecret(revealSecretDelegate: MutableState<Boolean>, value: Boolean) {
  revealSecretDelegate.value = value
}

private fun isShowImport(showImportDelegate: MutableState<Boolean>): Boolean = showImportDelegate.value

private fun setShowImport(showImportDelegate: MutableState<Boolean>, value: Boolean) {
  showImportDelegate.value = value
}

private fun getImportText(importTextDelegate: MutableState<String>): String = importTextDelegate.value

private fun setImportText(importTextDelegate: MutableState<String>, value: String) {
  importTextDelegate.value = value
}

private fun isImportFailed(importFailedDelegate: MutableState<Boolean>): Boolean = importFailedDelegate.value

private fun setImportFailed(importFailedDelegate: MutableState<Boolean>, value: Boolean) {
  importFailedDelegate.value = value
}

private fun isConfirmNewWallet(confirmNewWalletDelegate: MutableState<Boolean>): Boolean = confirmNewWalletDelegate.value

private fun setConfirmNewWallet(confirmNewWalletDelegate: MutableState<Boolean>, value: Boolean) {
  confirmNewWalletDelegate.value = value
}

private fun isAirdropping(airdroppingDelegate: MutableState<Boolean>): Boolean = airdroppingDelegate.value

private fun setAirdropping(airdroppingDelegate: MutableState<Boolean>, value: Boolean) {
  airdroppingDelegate.value = value
}

// Marks the airdrop as running and requests it in the background; the flag is cleared when it finishes.
private fun startAirdrop(scope: CoroutineScope, airdroppingDelegate: MutableState<Boolean>, store: AppStore) {
  // The flag is set before launching, so readers see true as soon as startAirdrop returns, before
  // the coroutine has run.
  setAirdropping(airdroppingDelegate, true)
  // The coroutine's lifetime follows the scope passed in, not this function.
  scope.launch {
    store.requestAirdrop()
    // Cleared on both success and failure: requestAirdrop catches failures and shows a toast.
    setAirdropping(airdroppingDelegate, false)
  }
}

/**
 * The Box fills the dialog window and pins content to the top-left, so content sizes and places
 * itself within the full screen.
 */
@Composable
internal fun FullScreenSheet(onDismiss: () -> Unit, content: @Composable () -> Unit) {
  // usePlatformDefaultWidth = false lets the dialog span the full width, and
  // decorFitsSystemWindows = false lets it draw behind the system bars, leaving insets to content.
  Dialog(onDismissRequest = onDismiss, properties =
      DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
      content = {
    Box(
        modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart, content = {
      content()
    })
  })
}
