/*
 * Drives the real MainActivity through AppDriver to check the main menu and each screen it opens:
 * how to play, records, shop, missions, achievements, statistics and the daily reward. Each test
 * first seeds saved progress through app.prefs, then calls launch, so the menu starts from that
 * state. It then taps buttons by their visible label and checks both the rendered text and the
 * stored values in prefs. The last test closes the activity and launches a new one, to check that
 * progress is kept.
 */
package com.prirevik.ecobarrio

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The menu and the screens it opens, driven through the running MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MenuJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Every label the menu must offer; launchShowsTheMenuWithSavedProgress checks that a button
     * exists for each.
     */
    private val menuButtons = listOf("Jugar", "Como jugar", "Record", "Tienda", "Misiones", "Logros", "Estadisticas")

    /**
     * Each text doubles as its own failure message, so a failing check names the missing text.
     */
    private fun AppDriver.assertShows(vararg texts: String) = texts.forEach { assertTrue(it, shows(it)) }

    /**
     * hasText matches the whole text by default, so counting "Bloqueado" does not include the
     * "Desbloqueado" nodes.
     */
    private fun AppDriver.count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    @Test
    fun launchShowsTheMenuWithSavedProgress() {
        val app = AppDriver(rule)
        app.prefs.addCoins(120)
        app.prefs.saveHighScore(900)
        // This saved state shows up as "Sobrevive 3 rondas (2/3)" on the menu, so the first
        // argument picks the mission and the second is its progress.
        app.prefs.saveMission(1, 2)
        app.launch()
        app.scenario.onActivity { activity ->
            val info = activity.packageManager.getActivityInfo(activity.componentName, 0)
            // Reads the theme declared for the activity and checks it against the app theme
            // resource.
            assertEquals(R.style.Theme_EcoBarrioApagonInfinito, info.theme)
        }
        app.assertShows("Calle a oscuras", "120", "900", "Sobrevive 3 rondas (2/3)", "Reclamar recompensa diaria")
        menuButtons.forEach { app.button(it).assertExists() }
    }

    @Test
    fun howToPlayExplainsTheRulesAndGoesBack() {
        val app = AppDriver(rule).launch().tap("Como jugar")
        app.assertShows("Objetos", "Objetos raros", "Obstaculos", "Ecos", "Poderes", "Eventos")
        app.tap("Volver")
        assertTrue(app.shows("Jugar"))
    }

    @Test
    fun highScoreShowsTheRecords() {
        val app = AppDriver(rule)
        app.prefs.saveHighScore(1500)
        app.prefs.saveMaxRound(4)
        app.launch().tap("Record")
        app.assertShows("Mejor puntuacion", "1500", "Ronda maxima", "4")
        app.tap("Volver")
        assertTrue(app.shows("Jugar"))
    }

    @Test
    fun shopSpendsCoinsRefusesAndChangesTheNextGame() {
        val app = AppDriver(rule)
        app.prefs.addCoins(165)
        app.launch().tap("Tienda")
        app.assertShows("Nivel 0 de 1")
        app.tap("Comprar Escudo inicial: 120 monedas")
        // The first purchase also unlocks "Primera mejora comprada", worth 30.
        assertEquals(75, app.prefs.getCoins())
        assertEquals(1, app.prefs.getUpgradeLevel(UpgradeType.START_SHIELD))
        app.assertShows("Nivel 1 de 1", "75")
        app.tap("Escudo inicial: al maximo")
        app.assertShows("Mejora al maximo")

        // 75 − 45 leaves 30, and 30 is short of the 80 the second level costs, so the next tap is
        // refused.
        app.tap("Comprar Más velocidad inicial: 45 monedas")
        app.tap("Comprar Más velocidad inicial: 80 monedas")
        app.assertShows("No tienes monedas suficientes", "Nivel 1 de 3")
        assertEquals(30, app.prefs.getCoins())

        app.tap("Volver").startPlaying()
        assertTrue(app.state().player.isShielded)
        // One level of starting speed gives the 1.08 multiplier, and the bought shield starts the
        // game active.
        assertEquals(1.08f, app.state().player.speedMultiplier)
        app.assertShows("Poder: Escudo")
    }

    @Test
    fun missionsShowTheDeckAndPayWhenDone() {
        val app = AppDriver(rule)
        // Puts the first mission one battery short (9/10), so a single pickup completes it.
        app.prefs.saveMission(0, 9)
        app.launch().tap("Misiones")
        app.assertShows("Mision activa: Recoge 10 baterías", "Progreso: 9/10", "Recompensa: 30 monedas", "> Recoge 10 baterías (+30)")
        // The active mission is listed with a "> " prefix, so only the rest of the deck is checked
        // in plain form.
        MissionDeck.drop(1).forEach { app.assertShows("${it.title} (+${it.rewardCoins})") }

        app.tap("Volver").startPlaying()
        val state = app.state()
        // Places a battery on the player's position, so the next frames of play pick it up.
        state.collectibles.add(Collectible(CollectibleType.BATTERY, state.player.position))
        app.play(200)
        assertTrue(app.shows("Mision completada: +30 monedas"))
        assertEquals(30, app.prefs.getCoins())
        app.tap("Pausa").tap("Menu").tap("Misiones")
        app.assertShows("Mision activa: Sobrevive 3 rondas", "Progreso: 0/3")
        // A completed mission pays its reward and moves the deck on to the next entry.
        assertEquals(1, app.prefs.getActiveMissionIndex())
    }

    @Test
    fun achievementsShowWhatIsUnlocked() {
        val app = AppDriver(rule)
        app.prefs.unlockAchievement(AchievementType.COMBO_FIVE)
        app.launch().tap("Logros")
        AchievementCatalog.forEach { app.assertShows(it.title, "Recompensa: ${it.rewardCoins} monedas") }
        assertEquals(1, app.count("Desbloqueado"))
        // Only COMBO_FIVE was unlocked, so every other catalog entry must read as locked.
        assertEquals(AchievementCatalog.size - 1, app.count("Bloqueado"))
    }

    @Test
    fun statsShowTheLifetimeFigures() {
        val app = AppDriver(rule)
        with(app.prefs) {
            saveHighScore(2400)
            saveMaxRound(6)
            addTotalCoinsCollected(321)
            addEchoesAvoided(17)
            repeat(5) { addGamePlayed() }
            addCoins(88)
        }
        app.launch().tap("Estadisticas")
        app.assertShows("2400", "6", "321", "17", "5", "88")
        app.tap("Volver")
        assertTrue(app.shows("Jugar"))
    }

    @Test
    fun dailyRewardPaysOnceADay() {
        val app = AppDriver(rule).launch().tap("Reclamar recompensa diaria")
        app.assertShows("Recompensa diaria: +75 monedas", "Recompensa diaria reclamada")
        assertEquals(75, app.prefs.getCoins())
        // The claimed button can still be tapped, but on the same day it only shows a message and
        // pays nothing.
        app.tap("Recompensa diaria reclamada")
        app.assertShows("Ya reclamaste hoy")
        assertEquals(75, app.prefs.getCoins())
    }

    @Test
    fun progressSurvivesANewActivity() {
        val app = AppDriver(rule).launch().tap("Reclamar recompensa diaria").tap("Tienda")
        app.tap("Comprar Más velocidad inicial: 45 monedas").tap("Volver")
        // Starting and leaving one game counts as a game played; the statistics check later
        // expects "1".
        app.startPlaying().tap("Pausa").tap("Menu")
        app.scenario.close()

        app.launch()
        // 75 from the daily reward, minus 45 for the speed upgrade, plus 30 for the first-upgrade
        // achievement, gives 60.
        app.assertShows("Recompensa diaria reclamada", "${75 - 45 + 30}")
        app.tap("Estadisticas").assertShows("1")
        app.tap("Volver").tap("Tienda").assertShows("Nivel 1 de 3")
        app.tap("Volver").tap("Logros")
        assertEquals(1, app.count("Desbloqueado"))
        app.tap("Volver").tap("Jugar")
        // After a game has already been played, a new launch does not show the tutorial text
        // anywhere, even as part of a longer string.
        assertFalse(app.shows("Tutorial", substring = true))
    }
}
