package com.solnomex.taply.ui

/**
 * Public, unlike the internal Slide and Step; entries and ordinals follow this declaration order.
 */
enum class Tab { HOME, HISTORY, CONNECT, PROFILE }
