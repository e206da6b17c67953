package com.solnomex.taply

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import solana.SolanaRpcServer

/**
 * The README's start: the Solana stand-in, the app's RPC-endpoint setting pointed at it,
 * MainActivity launched under Robolectric, and a screenshot of what shows in target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Start {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        SolanaRpcServer().start().use { server ->
            useCluster(server)
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.mainClock.advanceTimeBy(1_500) // past the splash
                val shot = rule.onRoot().captureToImage().asAndroidBitmap()
                File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Taply started against ${server.url}; screenshot in target/start.png")
            }
        }
    }
}
