package com.garmeto.gabp.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garmeto.gabp.AppTestBase
import com.garmeto.gabp.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): starts the stand-in server and the app in its host, Robolectric,
 * with its server setting pointed at the stand-in, writes a PNG of the first screen (sign-in), signs
 * in through the sign-in screen with the server's address and writes a PNG of Home. Pictures go to target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp : AppTestBase() {
    @Test
    fun start() {
        // The server setting points at the stand-in on this machine, so nothing else is called.
        val scenario = launch(user = null)
        waitFor("Sign in")
        shot(scenario, "first.png")
        click("Custom")
        compose.onNodeWithText("Server address").performTextReplacement(server.url)
        compose.onNodeWithText("User name").performTextInput("ada")
        compose.onNodeWithText("Password").performTextInput("secret1")
        click("Sign in")
        waitFor("Short Tales")
        shot(scenario, "home.png")
    }

    private fun shot(scenario: ActivityScenario<MainActivity>, name: String) {
        // Covers arrive off the main thread in real time. Coil's crossfade starts on a cover's first
        // draw: draw once, let the clock move on, then take the picture.
        Thread.sleep(1000)
        compose.waitForIdle()
        scenario.onActivity { draw(it) }
        idle(Duration.ofSeconds(1))
        compose.waitForIdle()
        scenario.onActivity { a ->
            val bmp = draw(a)
            val f = File("target/screens", name).apply { parentFile.mkdirs() }
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Wrote ${f.absolutePath}")
        }
    }

    private fun draw(a: MainActivity): Bitmap {
        val v = a.window.decorView
        return Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
    }
}
