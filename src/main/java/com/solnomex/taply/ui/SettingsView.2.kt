package com.solnomex.taply.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Paste a 64-byte base58 secret key (Phantom / `solana-keygen` exports) and import it. */
@Composable
private fun ImportKeySheet(
    text: String,
    failed: Boolean,
    onTextChange: (String) -> Unit,
    onImport: () -> Unit,
    onDismiss: () -> Unit,
) {
    // AppBackground is drawn first, so it sits behind the column.
    Box(Modifier.fillMaxSize()) {
        AppBackground()
        Column(
            Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter),
            verticalArrangement = Arrangement.Top,
        ) {
            ScreenHeader(
                title = "Import key",
                onBack = onDismiss,
            )
            // weight(1f) takes all height left after the header and action bar, which keeps the
            // action bar pinned to the bottom.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    "Paste a base58 secret key \u2014 the 64-byte export from Phantom or solana-keygen.",
                    color = Theme.inkSecondary, fontSize = 15.sp, fontFamily = Jakarta,
                )
                Box(
                    Modifier
                        .fillMaxWidth().height(120.dp)
                        .glassRect(22.dp).padding(14.dp)
                ) {
                    BasicTextField(
                        value = text,
                        onValueChange = onTextChange,
                        textStyle = TextStyle(
                            color = Theme.ink, fontSize = 14.sp,
                            fontFamily = FontFamily.Monospace,
                        ),
                        cursorBrush = SolidColor(Theme.brand),
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                if (failed) {
                    Text("That doesn't look like a valid key.",
                        color = Theme.ink, fontWeight = FontWeight.Medium, fontSize = 14.sp,
                        fontFamily = Jakarta)
                }
            }
            // imePadding on this box alone lifts only the action bar above the keyboard; the
            // weighted column above shrinks to make room, so the header stays put.
            Box(Modifier.imePadding().padding(bottom = 6.dp)) {
                ActionBar {
                    PrimaryButton(
                        text = "Import wallet",
                        enabled = text.isNotEmpty(),
                        onClick = onImport,
                    )
                }
            }
        }
    }
}
