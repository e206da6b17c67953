package com.solnomex.taply.ui

/** What RootView shows once the splash is gone; AuthStore moves between them. */
enum class Stage { SIGN_IN, CARD_SETUP, READY }
