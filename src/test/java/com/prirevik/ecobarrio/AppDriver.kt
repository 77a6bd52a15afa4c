package com.prirevik.ecobarrio

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: starts the real MainActivity under Robolectric and drives it as a player would.
 * The game loop's delay and the game's clock follow the main looper (see robolectric.properties),
 * Compose frames follow the rule's mainClock, so [advance] moves both.
 */
class AppDriver(val rule: ComposeTestRule) {
    lateinit var scenario: ActivityScenario<MainActivity>

    val prefs: PlayerPrefs get() = PlayerPrefs(ApplicationProvider.getApplicationContext())

    fun launch(): AppDriver {
        rule.mainClock.autoAdvance = false
        scenario = ActivityScenario.launch(MainActivity::class.java)
        return advance(100)
    }

    /** "Jugar", then the tutorial skipped; random spawns may land on the player, so the street is cleared first. */
    fun startPlaying(): AppDriver {
        tap("Jugar").clearStreet()
        return tap("Saltar")
    }

    fun clearStreet(): AppDriver {
        state().run {
            obstacles.clear()
            collectibles.clear()
            powerUps.clear()
        }
        return this
    }

    /** Runs the game loop and the Compose frames for about [ms] milliseconds. */
    fun advance(ms: Long): AppDriver {
        repeat((ms / 16).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            rule.mainClock.advanceTimeByFrame()
        }
        return this
    }

    /** Runs the game loop alone for [ms] milliseconds, then lets Compose catch up. */
    fun play(ms: Long): AppDriver {
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)
        return advance(100)
    }

    fun button(label: String): SemanticsNodeInteraction = rule.onNode(hasText(label) and hasClickAction())

    /** Taps the button labelled [label], scrolling the page to it first where it scrolls. */
    fun tap(label: String): AppDriver {
        val scrolls = hasText(label) and hasClickAction() and hasAnyAncestor(hasScrollAction())
        if (rule.onAllNodes(scrolls).fetchSemanticsNodes().isNotEmpty()) {
            // The scroll animates; pages hold no game loop, so the clock may run until it settles.
            rule.mainClock.autoAdvance = true
            button(label).performScrollTo()
            rule.mainClock.autoAdvance = false
        }
        button(label).performClick()
        return advance(100)
    }

    /** Drags a finger on the street from the player to [target], then lets the player walk there. */
    fun dragTo(target: Offset): AppDriver {
        val from = state().player.position
        rule.onRoot().performTouchInput { swipe(from, target, 300) }
        return play(1500)
    }

    /** The GameState that MainActivity remembers in its composition, read from the slot table. */
    fun state(): GameState {
        var found: GameState? = null
        scenario.onActivity { activity ->
            val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
            val composition = field(field(view, "composition"), "original")
            found = (field(field(composition, "slotTable"), "slots") as Array<*>).firstNotNullOf { it as? GameState }
        }
        return found!!
    }

    private fun field(owner: Any?, name: String): Any? {
        var type: Class<*>? = owner!!.javaClass
        while (type != null) {
            type.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(owner) }
            type = type.superclass
        }
        error("no field $name in ${owner.javaClass}")
    }

    fun shows(text: String, substring: Boolean = false): Boolean =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    /** Draws the activity's window into a PNG (needs @GraphicsMode(NATIVE) on the caller). */
    fun screenshot(file: File) {
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
