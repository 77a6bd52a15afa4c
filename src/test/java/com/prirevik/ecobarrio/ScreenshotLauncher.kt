package com.prirevik.ecobarrio

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start: `mvn -q test-compile exec:java [-Dtaps=Jugar,Saltar]` launches MainActivity under
 * Robolectric, taps each listed button in turn, lets the game run and saves the screen to
 * target/screen.png. Not a test: surefire does not pick this name up.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenshotLauncher {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        val app = AppDriver(rule).launch()
        System.getProperty("taps").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { label ->
            app.tap(label)
            app.advance(500)
        }
        app.advance(1000)
        val file = File(System.getProperty("shot", "target/screen.png"))
        app.screenshot(file)
        println("Saved ${file.absolutePath}")
    }
}
