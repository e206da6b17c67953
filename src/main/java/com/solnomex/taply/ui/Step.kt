/*
 * Seven internal steps whose entries and ordinals follow this declaration order.
 */
package com.solnomex.taply.ui

internal enum class Step { INTRO, WALLET, IMPORT_KEY, NAME, PIN, CONFIRM_PIN, BIOMETRY }
