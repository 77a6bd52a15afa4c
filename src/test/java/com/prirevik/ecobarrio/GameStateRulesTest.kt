/*
 * Exercises GameState's rules with no UI on a real PlayerPrefs. Each test builds a GameState,
 * starts it when needed on a fixed 1080 x 1920 canvas, puts items under the player and runs the
 * main looper with run so the game loop ticks. It then checks GameState fields and the values
 * saved in prefs. A new GameState built on the same prefs shows what persists.
 */
package com.prirevik.ecobarrio

import android.os.Looper
import androidx.compose.ui.geometry.Offset
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules that GameState carries, on a real PlayerPrefs; the game loop runs on the main looper. */
@RunWith(RobolectricTestRunner::class)
class GameStateRulesTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own PlayerPrefs object.
     */
    private val prefs = PlayerPrefs(ApplicationProvider.getApplicationContext())

    /**
     * The game loop runs on the main looper, so idling the looper for ms milliseconds advances the
     * game by that much time.
     */
    private fun run(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS)

    /** A started game past its tutorial, with an empty street in the middle of a 1080 x 1920 screen. */
    private fun playing(): GameState {
        // The tutorial is marked as seen before construction so the game starts with the clock
        // running and no tutorial overlay.
        prefs.markTutorialSeen()
        return GameState(prefs).apply {
            startGame(1080f, 1920f)
            clearStreet()
        }
    }

    private fun GameState.clearStreet() {
        obstacles.clear()
        collectibles.clear()
        powerUps.clear()
    }

    @Test
    fun dailyRewardIsNotCollectedCoinsAndComesBackAnotherDay() {
        // An old claim date makes the reward available. Claiming twice must pay 75 coins only
        // once, leave the collected-coins total at 0, and answer the second claim with a toast.
        prefs.setLastDailyRewardDay("2000-01-01")
        val state = GameState(prefs)
        assertTrue(state.isDailyRewardAvailable)
        state.claimDailyReward()
        state.claimDailyReward()
        assertEquals("Ya reclamaste hoy", state.missionToastText)
        assertEquals(75, prefs.getCoins())
        assertEquals(0, prefs.getTotalCoinsCollected())
        // A new GameState reads the saved claim day, so the reward stays unavailable.
        assertFalse(GameState(prefs).isDailyRewardAvailable)
    }

    @Test
    fun buyUpgradeRefusesShortAndMaxedAndPaysTheFirstUpgradeOnce() {
        // 44 coins is one short of the first speed level's price of 45, so the purchase is refused
        // and nothing changes.
        prefs.addCoins(44)
        val state = GameState(prefs)
        val speed = ShopCatalog.first { it.type == UpgradeType.START_SPEED }
        assertFalse(state.buyUpgrade(speed))
        assertEquals(44, prefs.getCoins())
        assertEquals(0, state.upgradeLevel(UpgradeType.START_SPEED))

        prefs.addCoins(1)
        // Paying 45 and receiving the first-upgrade reward of 30 leaves 45 - 45 + 30 = 30 coins.
        assertTrue("the exact balance is enough", state.buyUpgrade(speed))
        assertEquals(30, prefs.getCoins())
        prefs.addCoins(50)
        // 30 + 50 = 80 pays exactly for level 2, with no reward this time, leaving 0 coins.
        assertTrue(state.buyUpgrade(speed))
        assertEquals("the first-upgrade reward is paid once", 0, prefs.getCoins())
        assertEquals(2, prefs.getUpgradeLevel(UpgradeType.START_SPEED))

        // ROUND_TIME is already at its maximum of 2, so a rich wallet is still refused and keeps
        // its 500 coins.
        prefs.setUpgradeLevel(UpgradeType.ROUND_TIME, 2)
        prefs.addCoins(500)
        assertFalse(GameState(prefs).buyUpgrade(ShopCatalog.first { it.type == UpgradeType.ROUND_TIME }))
        assertEquals(500, prefs.getCoins())
    }

    @Test
    fun missionAdvancesOnlyOnItsOwnTypeThenPaysAndMovesOn() {
        // The saved mission is at index 3 with progress 1. A battery leaves the progress at 1, and
        // a generator power-up then completes the mission.
        prefs.saveMission(3, 1)
        val state = playing()
        state.collectibles.add(Collectible(CollectibleType.BATTERY, state.player.position))
        run(100)
        assertEquals(1, state.activeMissionProgress)
        state.powerUps.add(PowerUp(PowerUpType.GENERATOR, state.player.position))
        run(100)
        // Completion moves to mission 4, resets progress to 0, pays 35 coins and sets the toast.
        assertEquals(4, prefs.getActiveMissionIndex())
        assertEquals(0, prefs.getMissionProgress())
        assertEquals(35, prefs.getCoins())
        assertEquals("Mision completada: +35 monedas", state.missionToastText)
    }

    @Test
    fun roundsAddEchoesThatRaiseTheBonusAndCountWhenAvoided() {
        val state = playing()
        run(46_000)
        // Round 1 ends with 1 echo, a 500 bonus, 70 achievement coins and a x1.5 multiplier. With
        // no echo during that round, none counts as avoided.
        assertEquals(RoundSummary(1, 1, 500, 70, 1.5f), state.roundSummary)
        assertEquals(Screen.ROUND_SUMMARY, state.currentScreen)
        assertEquals(0, prefs.getTotalEchoesAvoided())

        state.startNextRound()
        state.clearStreet()
        // The echo replays round one at the centre; a corner keeps clear of it.
        state.movePlayerTo(Offset(100f, 1800f))
        run(46_000)
        // Round 2 gives 500 x 1.5 = 750 points and 2 echoes, raising the multiplier to x2. It adds
        // no new achievement coins and counts the one echo avoided.
        assertEquals(RoundSummary(2, 2, 750, 0, 2f), state.roundSummary)
        assertEquals(1, prefs.getTotalEchoesAvoided())
        assertEquals(2, prefs.getMaxRound())
        assertEquals(3, state.currentRound)
    }

    @Test
    fun recordsAreSavedOnlyForAScoreAndOnlyWhenHigher() {
        // A game ended with no score saves no max round.
        playing().returnToMenu()
        assertEquals("a scoreless game saves no round", 0, prefs.getMaxRound())

        // Higher stored records must survive a 500-point game unchanged.
        prefs.saveHighScore(900)
        prefs.saveMaxRound(5)
        val state = playing()
        run(46_000)
        state.returnToMenu()
        assertEquals(900, state.highScore)
        assertEquals(5, prefs.getMaxRound())
    }

    @Test
    fun shieldTakesTheFirstHitThenEachHitCostsALifeUntilGameOver() {
        // Shield level 1 starts the player shielded.
        prefs.setUpgradeLevel(UpgradeType.START_SHIELD, 1)
        val state = playing()
        state.collectibles.add(Collectible(CollectibleType.BATTERY, state.player.position))
        state.collectibles.add(Collectible(CollectibleType.COIN, state.player.position))
        run(100)
        // 50 x 1.08 for the first item, 10 x 1.16 for the second: the combo grows per pickup.
        assertEquals(65, state.score)
        // Only the coin counts toward collected coins. The battery adds points but is not counted
        // there.
        assertEquals(1, prefs.getTotalCoinsCollected())

        // The shield absorbs the first hit: lives stay 3, but the combo is reset to 0.
        state.obstacles.add(Obstacle(ObstacleType.HOLE, state.player.position))
        run(100)
        assertFalse(state.player.isShielded)
        assertEquals(3, state.lives)
        assertEquals(0, state.combo)
        // About one second after the shielded hit the hole has not hit again. By 1200 ms it has,
        // and lives drop to 2.
        run(900)
        assertEquals("no second hit within the cooldown", 3, state.lives)
        run(200)
        assertEquals(2, state.lives)
        // Standing on the hole for another 2200 ms takes the remaining lives and ends the game,
        // saving 65 as the high score.
        run(2_200)
        assertEquals(Screen.GAME_OVER, state.currentScreen)
        assertEquals(65, prefs.getHighScore())
        assertTrue(state.gameOverMessage.isNotEmpty())
    }

    @Test
    fun pausesHoldTheGameAndOnlyTheAppsOwnPauseIsUndone() {
        prefs.setUpgradeLevel(UpgradeType.ROUND_TIME, 2)
        // While the tutorial shows, both pauseGame and movePlayerTo are ignored. The target stays
        // at the centre, (540, 960).
        val tutorial = GameState(prefs).apply { startGame(1080f, 1920f) }
        tutorial.pauseGame()
        tutorial.movePlayerTo(Offset(100f, 100f))
        assertFalse(tutorial.isPaused)
        assertEquals(Offset(540f, 960f), tutorial.player.targetPosition)

        val state = playing()
        // ROUND_TIME level 2 turns the 45000 ms round into 55000 ms.
        assertEquals(55_000L, state.timeLeftMs)
        // Going to the background and back without the player's own pause leaves the game
        // unpaused.
        state.onAppBackgrounded()
        state.onAppForegrounded()
        assertFalse(state.isPaused)
        state.pauseGame()
        state.onAppBackgrounded()
        state.onAppForegrounded()
        assertTrue("a pause the player chose stays", state.isPaused)
        // While paused, movement is ignored and a second of loop time neither moves the player nor
        // spends the clock.
        state.movePlayerTo(Offset(100f, 100f))
        run(1_000)
        assertEquals(55_000L, state.timeLeftMs)
        assertEquals(Offset(540f, 960f), state.player.position)
    }

    @Test
    fun motorUpgradeMakesTheBoostFasterAndLonger() {
        // MOTOR_DURATION level 1 changes the boost's strength and its length.
        prefs.setUpgradeLevel(UpgradeType.MOTOR_DURATION, 1)
        val state = playing()
        state.powerUps.add(PowerUp(PowerUpType.MOTOR, state.player.position))
        run(100)
        assertEquals(1.69f, state.player.speedMultiplier, 0.0001f)
        assertEquals("Motor", state.activePowerText)
        // The boost still holds 1.69 after 6400 ms of loop time, past the 5 s it lasts without the
        // upgrade, and ends before 6700 ms.
        run(6_300)
        assertEquals(1.69f, state.player.speedMultiplier, 0.0001f)
        run(300)
        assertEquals(1f, state.player.speedMultiplier)
    }
}
