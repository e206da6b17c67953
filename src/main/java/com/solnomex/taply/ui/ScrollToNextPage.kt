package com.solnomex.taply.ui

import androidx.compose.foundation.pager.PagerState

/** Ugrás a következő onboarding-oldalra. */
internal suspend fun scrollToNextPage(pagerState: PagerState) =
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
