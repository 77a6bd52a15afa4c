/*
 * Checks the GAME screen end to end through the running MainActivity. Each test launches the
 * activity with AppDriver, taps buttons by their labels, places items straight into GameState's
 * lists and moves the looper clock with play or advance. It then checks GameState fields, saved
 * PlayerPrefs values and the text on screen. The first game of a test shows the tutorial, and
 * startPlaying skips it after clearing the street.
 */
package com.prirevik.ecobarrio

import android.media.ToneGenerator
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToneGenerator

/** The jobs of the GAME screen, driven through the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class GameJobsTest {
    /**
     * The rule is empty because AppDriver launches the activity itself through ActivityScenario.
     * The rule is used only to find nodes and step the Compose clock.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun newGameStartsOnTheMeasuredCanvas() {
        // Tapping Jugar alone starts the game, because the GAME screen's effect picks up the
        // request as soon as its Box has been measured.
        val app = AppDriver(rule).launch().tap("Jugar")
        val state = app.state()
        assertEquals(Screen.GAME, state.currentScreen)
        assertFalse(state.shouldStartNewGame)
        // startGame got the canvas size: the player starts at its centre.
        app.scenario.onActivity { activity ->
            val view = activity.window.decorView
            // A player at exactly half the window's width and height shows that startGame received
            // the measured size and not zero.
            assertEquals(Offset(view.width / 2f, view.height / 2f), state.player.position)
        }
        // One game has been started, so the saved games-played count is 1.
        assertEquals(1, app.prefs.getGamesPlayed())
        assertTrue(app.shows("Pausa"))
    }

    @Test
    fun tutorialStepsThroughFourStepsOnceOnly() {
        val app = AppDriver(rule).launch().tap("Jugar")
        assertTrue(app.shows("Tutorial 1 de 4"))
        app.play(2_000)
        // 45000 ms is the round time with no upgrades. Two seconds of loop time under the tutorial
        // leave it untouched.
        assertEquals("the tutorial holds the clock", 45_000L, app.state().timeLeftMs)
        // Three taps go from step 1 to step 4. The fourth tap, below, closes the tutorial and
        // records it as seen.
        repeat(3) { app.tap("Siguiente") }
        assertTrue(app.shows("Tutorial 4 de 4"))
        assertTrue(app.shows("Cada ronda terminada deja un eco", substring = true))
        app.tap("Siguiente")
        assertFalse(app.shows("Tutorial", substring = true))
        assertTrue(app.prefs.hasSeenTutorial())

        // The second game checks that the saved flag keeps the tutorial from showing again.
        app.tap("Pausa").tap("Menu").tap("Jugar")
        assertFalse(app.shows("Tutorial", substring = true))
    }

    @Test
    fun draggingCollectsItemsAndObstaclesCostLives() {
        val app = AppDriver(rule).launch().startPlaying()
        val state = app.state()
        val start = state.player.position
        // The battery is placed 160 px below the player, so dragging to it moves the player and
        // collects it.
        val item = Collectible(CollectibleType.BATTERY, start + Offset(0f, 160f))
        state.collectibles.add(item)
        app.dragTo(item.position)
        assertNotEquals(start, state.player.position)
        assertTrue(item.isCollected)
        // 50 points x 1.08 at combo 1 gives 54.
        assertEquals(54, state.score)
        assertEquals(1, state.combo)
        assertTrue(app.shows("Puntos 54"))

        val power = PowerUp(PowerUpType.MOTOR, start)
        state.powerUps.add(power)
        app.dragTo(power.position)
        assertTrue(app.shows("Poder: Motor"))

        // The hole is placed 100 px above the start, so the drag walks into it. The hit must lower
        // lives from 3 and reset the combo.
        state.obstacles.add(Obstacle(ObstacleType.HOLE, start - Offset(0f, 100f)))
        app.dragTo(state.obstacles.first().position)
        assertTrue(state.lives < 3)
        assertEquals(0, state.combo)
        assertTrue(app.shows("Vidas ${state.lives}"))

        // The event is set directly with 7000 ms left, so the HUD line reads "7s".
        state.activeRoundEvent = RoundEvent(RoundEventType.RAIN, RoundEventType.RAIN.title(), 7_000L)
        app.advance(50)
        assertTrue(app.shows("Lluvia repentina 7s"))
        // 7100 ms is just past the event's 7000 ms, so the event should be gone.
        app.play(7_100)
        assertFalse("the event runs out", app.shows("Lluvia repentina", substring = true))
    }

    @Test
    fun pauseAndBackgroundStopTheClock() {
        val app = AppDriver(rule).launch().startPlaying()
        val state = app.state()
        app.tap("Pausa")
        // The paused time is recorded so that three seconds of loop time can be shown to leave it
        // unchanged.
        val pausedAt = state.timeLeftMs
        app.play(3_000)
        assertEquals(pausedAt, state.timeLeftMs)
        app.tap("Continuar").play(1_000)
        assertTrue(state.timeLeftMs < pausedAt)

        // Moving the activity back to STARTED takes it out of the resumed state, which must also
        // hold the round clock.
        app.scenario.moveToState(Lifecycle.State.STARTED)
        val backgroundedAt = state.timeLeftMs
        app.play(3_000)
        assertEquals(backgroundedAt, state.timeLeftMs)
        app.scenario.moveToState(Lifecycle.State.RESUMED)
        app.play(1_000)
        assertTrue(state.timeLeftMs < backgroundedAt)

        // A power-up's 5 s run on game time too: a long pause leaves it for after Continuar.
        app.clearStreet()
        state.powerUps.add(PowerUp(PowerUpType.MOTOR, state.player.position))
        // The pause of 6000 ms is longer than the power-up's 5 s. The Motor must still be shown
        // after Continuar and then end within 5 s of play.
        app.advance(50).tap("Pausa").play(6_000).tap("Continuar")
        assertTrue(app.shows("Poder: Motor"))
        app.play(5_000)
        assertFalse(app.shows("Poder: Motor"))
    }

    @Test
    fun roundEndsInASummaryAndTheMenuKeepsTheRecord() {
        val app = AppDriver(rule).launch().startPlaying()
        // 46000 ms is just past the 45000 ms round, so the round ends and the summary opens.
        app.play(46_000)
        assertTrue(app.shows("Ronda 1 completada"))
        // Standing still: the 500 bonus alone, the first-round and no-damage achievements' coins.
        listOf("1", "+500", "+70", "x1.5").forEach { assertTrue(it, app.shows(it)) }
        app.tap("Menu")
        assertTrue(app.shows("Jugar"))
        assertEquals(500, app.prefs.getHighScore())
        // The round saved is 2, the round reached after completing the first.
        assertEquals(2, app.prefs.getMaxRound())
    }

    @Test
    fun theEchoOfTheLastRoundEndsTheGame() {
        val app = AppDriver(rule).launch().startPlaying()
        val state = app.state()
        val center = state.player.position
        // Completing round 1 adds one echo, which raises the multiplier to x1.5 for round 2.
        app.play(46_000).tap("Siguiente ronda")
        assertEquals(1, state.echoes.size)
        assertTrue(app.shows("Multiplicador x1.5", substring = true))
        app.clearStreet()
        app.play(2_500)
        // The player has not moved since the start, so the echo replays the centre position.
        assertEquals("the echo replays the standing player", center, state.echoes.first().currentPosition)

        // The echo keeps passing over the still player. Within 5 s the hits end the game, and the
        // score is saved as the record.
        app.play(5_000)
        assertTrue(app.shows("Fin del juego"))
        assertTrue(app.shows("Ronda alcanzada"))
        assertTrue(app.shows(state.gameOverMessage))
        assertEquals(state.score, app.prefs.getHighScore())
        assertEquals(2, app.prefs.getMaxRound())

        app.tap("Jugar de nuevo")
        assertEquals(Screen.GAME, state.currentScreen)
        assertEquals(1, state.currentRound)
        // Jugar de nuevo starts a second game, so the saved count reaches 2.
        assertEquals(2, app.prefs.getGamesPlayed())
        app.tap("Pausa").tap("Menu")
        assertTrue(app.shows("Jugar"))
    }

    @Test
    fun gameEventsPlayTones() {
        // The tone record is static and is cleared first so that only this test's tones are
        // checked.
        ShadowToneGenerator.reset()
        val app = AppDriver(rule).launch().startPlaying()
        val state = app.state()
        state.collectibles.add(Collectible(CollectibleType.COIN, state.player.position))
        app.play(200)
        state.obstacles.add(Obstacle(ObstacleType.CABLE, state.player.position))
        app.play(200)
        val tones = ShadowToneGenerator.getPlayedTones().map { it.type() to it.duration() }
        // A coin pickup plays a 55 ms beep and a cable hit plays a 180 ms error tone.
        assertTrue(tones.contains(ToneGenerator.TONE_PROP_BEEP to Duration.ofMillis(55)))
        assertTrue(tones.contains(ToneGenerator.TONE_SUP_ERROR to Duration.ofMillis(180)))
    }
}
