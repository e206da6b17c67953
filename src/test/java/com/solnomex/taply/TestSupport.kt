package com.solnomex.taply

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solnomex.taply.core.Wallet
import org.robolectric.Shadows.shadowOf
import solana.SolanaRpcServer

/** The app's own prefs, where its settings live; the wallet is kept there as MainActivity sets up. */
fun appPrefs(): SharedPreferences =
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("taply", Context.MODE_PRIVATE)
        .also { Wallet.storage = it }

/** Points the app's RPC-endpoint setting at the Solana stand-in, as a user would in Profile. */
fun useCluster(server: SolanaRpcServer) {
    appPrefs().edit().putString("rpcOverride", server.url).commit()
}

fun grantNearbyPermissions() {
    shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES,
    )
}

/** Runs the main looper until [done] holds; RPC answers arrive from IO threads. */
fun waitFor(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}
