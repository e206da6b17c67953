/*
 * Chooses the top-level screen. RootView draws the background and crossfades, over 320 ms, between
 * a splash and one screen per auth stage. Until a 900 ms timer sets ready, the crossfade target is
 * null, which maps to SplashView; after that it follows auth.stage from LocalAuthStore, so later
 * stage changes also crossfade. SplashView runs its own entrance animation, separate from that
 * timer.
 */
package com.solnomex.taply.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.LocalAuthStore
import com.solnomex.taply.R
import kotlinx.coroutines.delay

@Composable
fun SplashView() {
    // Starts false and is flipped only after the first composition, so both animations below run
    // from their start values instead of appearing already settled.
    var shown by remember { mutableStateOf(false) }
    // A damping ratio of 0.8 is below 1, so the pill grows from 92% to full size with a slight
    // overshoot.
    val scale by animateFloatAsState(if (shown) 1f else 0.92f, spring(dampingRatio = 0.8f), label = "splashScale")
    val alpha by animateFloatAsState(if (shown) 1f else 0f, tween(450), label = "splashAlpha")
    // Keyed on Unit, so this runs once each time the splash enters composition.
    LaunchedEffect(Unit) { shown = true }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AppBackground()
        Row(
            modifier = Modifier
                .scale(scale).alpha(alpha)
                .glass(CircleShape, elevation = 14.dp)
                .padding(horizontal = 30.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Image(painterResource(R.drawable.app_logo), null, Modifier.height(52.dp))
            Text("Taply", color = Theme.ink, fontSize = 40.sp,
                fontWeight = FontWeight.SemiBold, fontFamily = jakarta)
        }
    }
}

@Composable
fun RootView() {
    val auth = LocalAuthStore.current
    var ready by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(900); ready = true } // show the splash for at least 900 ms
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackground()
        // While ready is false the target is null, so the splash stays up even if auth.stage is
        // already known.
        Crossfade(targetState = if (!ready) null else auth.stage,
            animationSpec = tween(320), label = "root") { stage ->
            when (stage) {
                null -> SplashView()
                Stage.SIGN_IN -> LockView()
                Stage.CARD_SETUP -> OnboardingView()
                Stage.READY -> MainView()
            }
        }
    }
}
