/*
 * Makes a Compose element clickable with no ripple or other press indication.
 */
package com.solnomex.taply.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

/** Kattintás visszajelzés (ripple) nélkül. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // Remembered so the same interaction source is kept across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    // A null indication removes the ripple, but clicks still call onClick.
    clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}
