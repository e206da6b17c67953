package com.solnomex.taply

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.solnomex.taply.core.AuthStore
import com.solnomex.taply.core.Wallet
import com.solnomex.taply.store.AppStore
import com.solnomex.taply.ui.RootView

val LocalAppStore = staticCompositionLocalOf<AppStore> { error("No AppStore provided") }
val LocalAuthStore = staticCompositionLocalOf<AuthStore> { error("No AuthStore provided") }
val LocalActivity = staticCompositionLocalOf<MainActivity> { error("No MainActivity provided") }

/** The start: creates the stores, provides them and itself to the screens, and shows RootView. */
class MainActivity : ComponentActivity() {
    private var onPermissions: ((Boolean) -> Unit)? = null
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            onPermissions?.invoke(results.values.all { it })
            onPermissions = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Wallet.storage = getSharedPreferences("taply", MODE_PRIVATE)
        // A reset erases what the store was built from, so a fresh store takes its place.
        var store by mutableStateOf(AppStore(applicationContext))
        val auth = AuthStore(applicationContext) { store = AppStore(applicationContext) }
        setContent {
            CompositionLocalProvider(
                LocalAppStore provides store,
                LocalAuthStore provides auth,
                LocalActivity provides this,
            ) { RootView() }
        }
    }

    /** Asks for the runtime permissions Nearby Connections needs here; answers at once when granted. */
    fun requestNearbyPermissions(callback: (Boolean) -> Unit) {
        val missing = nearbyPermissions().filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isEmpty()) return callback(true)
        onPermissions = callback
        permissionRequest.launch(missing.toTypedArray())
    }

    fun openUrl(url: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun nearbyPermissions(): List<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> listOf(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
        )
        else -> listOf(Manifest.permission.ACCESS_FINE_LOCATION)
    }
}
