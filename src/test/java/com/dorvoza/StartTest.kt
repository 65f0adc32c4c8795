/*
 * Launches the app with no stored state against the stub relay, checks that the start text is on
 * screen, and saves a PNG of the root node. The Config qualifiers fix the screen size and density
 * of that image.
 */
package com.dorvoza

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: launches MainActivity on a new install and saves what shows to target/screenshots/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartTest {
    @get:Rule val rule = appRule()

    @Test
    fun newInstallShowsOnboarding() {
        Relay.start()
        // The empty rule opens no activity itself, so this launch is what puts MainActivity on
        // screen.
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("开始使用").assertExists()
        File("target/screenshots").mkdirs()
        // The directory is created first because opening the stream fails when its parent is
        // missing.
        File("target/screenshots/start.png").outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
