/*
 * Builds the Connect screen: a header, an always-active tap radar with two lines of instructions,
 * and two action buttons at the bottom. The screen holds no state and only forwards button clicks
 * to the caller's onPay and onRequest callbacks. Two weighted spacers share the free height, which
 * keeps the radar and text centered between the header and the buttons.
 */
package com.solnomex.taply.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SouthWest
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ConnectView(
    onPay: () -> Unit,
    onRequest: () -> Unit,
) {
    // The status-bar inset pads only the top, and the Theme gutter applies to every child, buttons
    // included.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .padding(horizontal = Theme.gutter),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ScreenHeader(title = "Connect")

        // This spacer and the one below the text both have weight 1f, so each takes half the
        // leftover height. Removing either one pushes the middle block toward that side.
        Spacer(Modifier.weight(1f))

        // The radar is always passed true here, so this view never shows it idle.
        TapRadar(active = true)

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = "Hold two phones together",
                color = Theme.ink,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = jakarta,
            )
            Text(
                text = "Taply links the two wallets over a short-range connection \u2014 no addresses, no QR codes.",
                color = Theme.inkSecondary,
                fontFamily = jakarta,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 12.dp),
            )
        }

        Spacer(Modifier.weight(1f))

        // The 96.dp bottom padding lifts the buttons off the column's bottom edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PrimaryButton(title = "Tap to pay", onClick = { onPay() })
            SecondaryButton(
                title = "Request a payment",
                onClick = { onRequest() },
                icon = Icons.Rounded.SouthWest,
            )
        }
    }
}
