package com.solnomex.taply.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solnomex.taply.LocalActivity
import com.solnomex.taply.LocalAppStore
import com.solnomex.taply.model.Activity

// The activity list screen: a header with an optional "Clear" action, then either an empty-state
// message or a scrollable list of activities. Entries with a signature that are not AirDrops
// open their explorer page when tapped.
@Composable
fun ActivityListView(showsBack: Boolean = true, onBack: () -> Unit) {
    val store = LocalAppStore.current
    val activity = LocalActivity.current
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().statusBarsPadding().padding(horizontal = Theme.gutter)) {
            // The "Clear" label is dropped when the list is empty, so the header offers clearing
            // only when there is something to clear.
            ScreenHeader("Activity", onBack = if (showsBack) onBack else null, trailingLabel = if (store.activity.isEmpty()) null else "Clear", onTrailing = { store.clearActivity() })
            if (store.activity.isEmpty()) {
                // Weight fills the height left below the header, so the message centres in that
                // space.
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text("Nothing here yet.", color = Theme.inkTertiary, fontSize = 15.sp, fontFamily = jakarta)
                }
            } else {
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState())
                        .padding(top = 8.dp, bottom = if (showsBack) 20.dp else 104.dp),
                    verticalArrangement = Arrangement.Top,
                ) {
                    store.activity.forEachIndexed { index, entry ->
                        if (index > 0) Hairline()
                        val sig = entry.signature
                        // Only entries with a signature can link to an explorer page, and AirDrop
                        // entries stay plain rows even when they carry one.
                        if (sig != null && entry.direction != Activity.Direction.AIRDROP) {
                            Box(Modifier.clickableNoRipple {
                                // The URL is built from the store's cluster when the row is
                                // tapped, not when it is drawn.
                                activity.openUrl(store.cluster.explorerUrl(sig))
                            }) { ActivityRow(entry) }
                        } else ActivityRow(entry)
                    }
                }
            }
        }
    }
}
