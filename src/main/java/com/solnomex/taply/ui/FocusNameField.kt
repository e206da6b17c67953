package com.solnomex.taply.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

/**
 * Kis késleltetéssel kér fókuszt a név-mezőre (a képernyő-átmenet lefutását várja be).
 */
internal suspend fun FocusRequester.focusNameField() {
    delay(350)
    // Swallows the failure if the requester is not attached yet.
    runCatching { requestFocus() }
}
