package com.solnomex.taply

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import solana.SolanaRpcServer

/**
 * The README's start: the Solana stand-in, the app's RPC-endpoint setting pointed at it,
 * MainActivity launched under Robolectric, and a screenshot of what shows in target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class Start {
    @Test
    fun start() {
        SolanaRpcServer().start().use { server ->
            useCluster(server)
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS)
                scenario.onActivity { activity ->
                    val root = activity.window.decorView
                    val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(shot))
                    File("target/start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("Taply started against ${server.url}; screenshot in target/start.png")
                }
            }
        }
    }
}
