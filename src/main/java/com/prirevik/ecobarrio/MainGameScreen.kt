/*
 * Draws every screen of the game with Jetpack Compose from a single GameState. MainGameScreen
 * picks a screen from currentScreen. Each screen reads GameState values for display, and its
 * buttons either call GameState methods or set currentScreen directly. Page, Overlay, Card, Rule,
 * InfoLine and MenuButton are shared building blocks, so every page gets the same background, gold
 * title, scrolling and optional back button. The GAME screen is the only one that measures itself.
 * It passes its size to startGame once a new game has been requested, and it stacks the game view,
 * the HUD and the pause and tutorial overlays in one Box.
 */
package com.prirevik.ecobarrio

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.prirevik.ecobarrio.ui.theme.EcoCoral
import com.prirevik.ecobarrio.ui.theme.EcoCyan
import com.prirevik.ecobarrio.ui.theme.EcoGold
import com.prirevik.ecobarrio.ui.theme.EcoGreen
import com.prirevik.ecobarrio.ui.theme.EcoInk
import com.prirevik.ecobarrio.ui.theme.EcoMuted
import com.prirevik.ecobarrio.ui.theme.EcoNight
import com.prirevik.ecobarrio.ui.theme.EcoSurface

/**
 * Shows the screen that gameState.currentScreen names. Every value and action comes from
 * GameState; screens that GameState has no call for are reached by setting currentScreen.
 */
@Composable
fun MainGameScreen(gameState: GameState) {
    // This back action only changes currentScreen and calls no GameState method. The in-game
    // screens use returnToMenu instead, so the pages opened from the menu leave no game state to
    // close.
    val toMenu = { gameState.currentScreen = Screen.MENU }
    when (gameState.currentScreen) {
        Screen.MENU -> MenuScreen(gameState)
        Screen.GAME -> GameScreen(gameState)
        Screen.ROUND_SUMMARY -> RoundSummaryScreen(gameState)
        Screen.GAME_OVER -> GameOverScreen(gameState)
        Screen.HOW_TO_PLAY -> HowToPlayScreen(onBack = toMenu)
        // The record page is built inline. It shows the same two values that open the statistics
        // page.
        Screen.HIGH_SCORE -> Page("Record", onBack = toMenu) {
            InfoLine("Mejor puntuacion", "${gameState.highScore}")
            InfoLine("Ronda maxima", "${gameState.maxRoundAchieved}")
        }
        Screen.SHOP -> ShopScreen(gameState, onBack = toMenu)
        Screen.MISSIONS -> MissionsScreen(gameState, onBack = toMenu)
        Screen.ACHIEVEMENTS -> Page("Logros", onBack = toMenu) {
            // Cards follow the catalog's order. Each card asks GameState separately whether its
            // achievement is unlocked, so title colour and status text always agree.
            AchievementCatalog.forEach { achievement ->
                val unlocked = gameState.isAchievementUnlocked(achievement.type)
                Card {
                    Text(achievement.title, fontWeight = FontWeight.Bold, color = if (unlocked) EcoGold else EcoInk)
                    Text("Recompensa: ${achievement.rewardCoins} monedas", color = EcoMuted)
                    Text(if (unlocked) "Desbloqueado" else "Bloqueado", color = if (unlocked) EcoGreen else EcoMuted)
                }
            }
        }
        // These values are only displayed here. Nothing on this page changes them.
        Screen.STATS -> Page("Estadisticas", onBack = toMenu) {
            InfoLine("Mejor puntuacion", "${gameState.highScore}")
            InfoLine("Ronda maxima", "${gameState.maxRoundAchieved}")
            InfoLine("Monedas recogidas", "${gameState.totalCoinsCollected}")
            InfoLine("Ecos evitados", "${gameState.totalEchoesAvoided}")
            InfoLine("Partidas jugadas", "${gameState.gamesPlayed}")
            InfoLine("Monedas", "${gameState.walletCoins}")
        }
    }
}

@Composable
private fun MenuScreen(gameState: GameState) {
    // The menu passes no onBack, so it is the one page without a "Volver" button.
    Page(stringResource(R.string.app_name)) {
        InfoLine("Monedas", "${gameState.walletCoins}")
        InfoLine("Mejor puntuacion", "${gameState.highScore}")
        // The mission title and its progress text come from separate GameState properties and are
        // joined here as "title (progress)".
        InfoLine("Mision", "${gameState.activeMission.title} (${gameState.activeMissionProgressText})")
        // Toasts here show answers to menu actions, such as the "Ya reclamaste hoy" message that a
        // second claim leaves in missionToastText.
        Toasts(gameState)
        // The daily-reward button stays clickable after the reward is claimed. Only its label and
        // highlight change, and a repeated claim is answered through the toast rather than by
        // disabling the button.
        MenuButton(
            if (gameState.isDailyRewardAvailable) "Reclamar recompensa diaria" else "Recompensa diaria reclamada",
            highlighted = gameState.isDailyRewardAvailable
        ) { gameState.claimDailyReward() }
        // The menu has no canvas size. Jugar therefore only requests a game and leads to the GAME
        // screen, whose effect below calls startGame with the measured size.
        MenuButton("Jugar", highlighted = true) { gameState.requestNewGame() }
        // The remaining menu buttons are plain navigation. Each one sets currentScreen, and the
        // page it opens returns through toMenu.
        MenuButton("Como jugar") { gameState.currentScreen = Screen.HOW_TO_PLAY }
        MenuButton("Record") { gameState.currentScreen = Screen.HIGH_SCORE }
        MenuButton("Tienda") { gameState.currentScreen = Screen.SHOP }
        MenuButton("Misiones") { gameState.currentScreen = Screen.MISSIONS }
        MenuButton("Logros") { gameState.currentScreen = Screen.ACHIEVEMENTS }
        MenuButton("Estadisticas") { gameState.currentScreen = Screen.STATS }
    }
}

@Composable
private fun GameScreen(gameState: GameState) {
    // The size starts at zero. It lives only while GameScreen is composed, so after a round
    // summary or the menu it is zero again until the Box is measured anew.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // startGame ignores a zero size, so the request waits until the view has been measured.
    LaunchedEffect(gameState.shouldStartNewGame, canvasSize) {
        // The effect reruns whenever either key changes, including a later size change such as a
        // rotation. Because shouldStartNewGame is false once a game has started, as the tests
        // check, such reruns do nothing.
        if (gameState.shouldStartNewGame) {
            gameState.startGame(canvasSize.width.toFloat(), canvasSize.height.toFloat())
        }
    }
    // onSizeChanged reports the Box's pixel size, and the Box fills the whole screen. In the tests
    // the player therefore starts at half the window's width and height.
    Box(modifier = Modifier.fillMaxSize().onSizeChanged { canvasSize = it }) {
        // Children of the Box are drawn in order: game view first, HUD over it, then any overlay
        // over both.
        GameView(gameState)
        Hud(gameState)
        // The pause overlay is drawn after the HUD, so it covers the HUD while the game is paused.
        if (gameState.isPaused) {
            Overlay("Pausa") {
                MenuButton("Continuar", highlighted = true) { gameState.resumeGame() }
                MenuButton("Reiniciar") { gameState.restartGame() }
                MenuButton("Menu") { gameState.returnToMenu() }
            }
        }
        // tutorialStep counts from zero and is shown plus one, so step 0 reads "Tutorial 1 de 4".
        // It is also used directly as the index into TutorialSteps while the overlay is visible.
        if (gameState.isTutorialVisible) {
            Overlay("Tutorial ${gameState.tutorialStep + 1} de ${TutorialSteps.size}") {
                Text(
                    TutorialSteps[gameState.tutorialStep],
                    color = EcoInk,
                    textAlign = TextAlign.Center
                )
                MenuButton("Siguiente", highlighted = true) { gameState.nextTutorialStep() }
                MenuButton("Saltar") { gameState.skipTutorial() }
            }
        }
    }
}

/**
 * The number of entries sets the "de N" total in the tutorial title. Four entries give "de 4",
 * which the tests expect.
 */
private val TutorialSteps = listOf(
    "Arrastra el dedo por la calle para mover a tu personaje.",
    "Recoge baterias, velas, comida, piezas y monedas para sumar puntos y monedas.",
    "Evita huecos, cables, perros, carros y ecos: cada golpe cuesta una vida o tu escudo.",
    "Cada ronda terminada deja un eco que repite tu camino y sube el multiplicador."
)

@Composable
private fun Hud(gameState: GameState) {
    // safeDrawingPadding keeps the HUD text and the pause button clear of system bars. The pause
    // button is aligned to the top end of this full-width Box.
    Box(modifier = Modifier.fillMaxWidth().safeDrawingPadding().padding(10.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Puntos ${gameState.score}", color = EcoGold, fontWeight = FontWeight.Bold)
                Text("Vidas ${gameState.lives}", color = EcoCoral, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Ronda ${gameState.currentRound}", color = EcoInk)
                // The time is rounded up to whole seconds. For example, 45000 ms shows 45s, 44001
                // ms still shows 45s, 1 ms shows 1s, and only 0 ms shows 0s.
                Text("Tiempo ${(gameState.timeLeftMs + 999) / 1000}s", color = EcoInk)
            }
            Text("Multiplicador x${gameState.scoreMultiplier}  Combo ${gameState.combo}", color = EcoCyan)
            Text("Poder: ${gameState.activePowerText}", color = EcoInk)
            // The event line appears only while a round event is active, with the same rounding
            // up: 7000 ms shows "7s".
            gameState.activeRoundEvent?.let { event ->
                Text("${event.title} ${(event.timeLeftMs + 999) / 1000}s", color = EcoCoral)
            }
            Text("Mision: ${gameState.activeMission.title} ${gameState.activeMissionProgressText}", color = EcoInk)
            // The banner is shown only while eventBannerText is non-null.
            gameState.eventBannerText?.let {
                Text(it, color = EcoGold, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            }
            Toasts(gameState)
        }
        // The pause button is placed after the column, so it sits on top of the HUD text at the
        // top end.
        Button(onClick = { gameState.pauseGame() }, modifier = Modifier.align(Alignment.TopEnd)) { Text("Pausa") }
    }
}

@Composable
private fun Toasts(gameState: GameState) {
    // Each toast is shown only when its text is non-null, so both can appear together: mission
    // text in green first, then achievement text in gold.
    gameState.missionToastText?.let { Text(it, color = EcoGreen, fontWeight = FontWeight.Bold) }
    gameState.achievementToastText?.let { Text(it, color = EcoGold, fontWeight = FontWeight.Bold) }
}

@Composable
private fun RoundSummaryScreen(gameState: GameState) {
    // Without a summary this screen returns and draws nothing.
    val summary = gameState.roundSummary ?: return
    Page("Ronda ${summary.completedRound} completada") {
        InfoLine("Ecos activos", "${summary.activeEchoes}")
        InfoLine("Puntos", "+${summary.pointsGained}")
        InfoLine("Monedas", "+${summary.coinsGained}")
        // A Float multiplier prints with its decimal, so 1.5f shows "x1.5" and 2f shows "x2.0".
        InfoLine("Multiplicador", "x${summary.multiplier}")
        Toasts(gameState)
        MenuButton("Siguiente ronda", highlighted = true) { gameState.startNextRound() }
        MenuButton("Menu") { gameState.returnToMenu() }
    }
}

@Composable
private fun GameOverScreen(gameState: GameState) {
    // gameOverMessage is passed as the page subtitle, shown in cyan under the title.
    Page("Fin del juego", subtitle = gameState.gameOverMessage) {
        InfoLine("Puntos", "${gameState.score}")
        InfoLine("Ronda alcanzada", "${gameState.currentRound}")
        InfoLine("Mejor combo", "${gameState.maxComboThisGame}")
        InfoLine("Monedas ganadas", "${gameState.gameCoinsEarned}")
        InfoLine("Objetos recogidos", "${gameState.objectsCollectedThisGame}")
        InfoLine("Ecos", "${gameState.maxEchoesThisGame}")
        InfoLine("Record", "${gameState.highScore}")
        // Restarting from here keeps the player on the game screen. In the tests the round goes
        // back to 1 and the games-played count rises.
        MenuButton("Jugar de nuevo", highlighted = true) { gameState.restartGame() }
        MenuButton("Menu") { gameState.returnToMenu() }
    }
}

@Composable
private fun HowToPlayScreen(onBack: () -> Unit) {
    // The rule texts are string literals and are not read from the game's values. A change to
    // scores, durations or events must be made in this text by hand.
    Page("Como jugar", onBack = onBack) {
        Rule("Moverte", "Arrastra el dedo por la calle; tu personaje sigue al dedo.")
        Rule(
            "Objetos",
            "Moneda 10 puntos y monedas, vela 20, comida 15, bateria 50, pieza 100. " +
                "Recoger seguido sube el combo: cada paso suma 8% de puntos."
        )
        Rule(
            "Objetos raros",
            "Bateria dorada 350, moneda grande 120, velon bendecido 90 (luz 6 s), " +
                "radio del colmado 110 (frena obstaculos 4.5 s), llave del barrio 160 (zona segura 6 s)."
        )
        Rule("Obstaculos", "Huecos, cables, perros y carros cuestan una vida o el escudo, y rompen el combo.")
        Rule(
            "Ecos",
            "Cada ronda terminada deja un eco que repite tu camino. Tocarlo cuesta una vida, " +
                "pero cada eco suma x0.5 al multiplicador."
        )
        Rule(
            "Poderes",
            "Linterna: ilumina las zonas oscuras. Planta: congela los ecos. " +
                "Motor: mas velocidad. Escudo: aguanta un golpe."
        )
        Rule(
            "Eventos",
            "Desde la ronda 3: apagon total, perro suelto, vecino prende planta, calle bloqueada y lluvia repentina."
        )
    }
}

@Composable
private fun ShopScreen(gameState: GameState, onBack: () -> Unit) {
    Page("Tienda", onBack = onBack) {
        InfoLine("Monedas", "${gameState.walletCoins}")
        Toasts(gameState)
        ShopCatalog.forEach { upgrade ->
            val level = gameState.upgradeLevel(upgrade.type)
            // At or above maxLevel the button stays clickable but shows "al maximo" without
            // highlight. buyUpgrade then refuses the purchase and leaves the coins as they were.
            val atMax = level >= upgrade.maxLevel
            Card {
                Text(upgrade.title, fontWeight = FontWeight.Bold, color = EcoInk)
                Text(upgrade.description, color = EcoMuted)
                Text("Nivel $level de ${upgrade.maxLevel}", color = EcoCyan)
                // The price shown is costFor at the current level, so it is the cost of the next
                // level. In the tests the first speed level costs 45 and the second costs 80.
                MenuButton(
                    if (atMax) "${upgrade.title}: al maximo" else "Comprar ${upgrade.title}: ${upgrade.costFor(level)} monedas",
                    highlighted = !atMax
                ) { gameState.buyUpgrade(upgrade) }
            }
        }
    }
}

@Composable
private fun MissionsScreen(gameState: GameState, onBack: () -> Unit) {
    // The active mission is read once per composition and used both for the top card and for
    // marking its entry in the deck list.
    val active = gameState.activeMission
    Page("Misiones", onBack = onBack) {
        Card {
            Text("Mision activa: ${active.title}", fontWeight = FontWeight.Bold, color = EcoGold)
            Text("Progreso: ${gameState.activeMissionProgressText}", color = EcoInk)
            Text("Recompensa: ${active.rewardCoins} monedas", color = EcoGreen)
        }
        MissionDeck.forEach { mission ->
            val isActive = mission == active
            Text(
                (if (isActive) "> " else "") + "${mission.title} (+${mission.rewardCoins})",
                color = if (isActive) EcoGold else EcoMuted,
                fontWeight = if (isActive) FontWeight.Bold else FontWeight.Normal
            )
        }
    }
}

@Composable
private fun Page(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // The order of modifiers matters here. The background comes before safeDrawingPadding so the
    // colour also fills behind the system bars, scrolling sits inside the insets, and the 20 dp
    // padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EcoNight)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium, color = EcoGold, fontWeight = FontWeight.Bold)
        subtitle?.let { Text(it, color = EcoCyan, textAlign = TextAlign.Center) }
        content()
        // The back button is always the last item of the page and appears only when onBack is
        // given.
        onBack?.let { MenuButton("Volver", onClick = it) }
    }
}

@Composable
private fun Overlay(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The Box fills the whole screen with its background and centres the panel on it.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xB3000000)),
        contentAlignment = Alignment.Center
    ) {
        // The first padding is the margin outside the rounded panel, and the second is the space
        // between the panel's edge and its content.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .background(EcoSurface, RoundedCornerShape(16.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = EcoGold, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(EcoSurface, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = content
    )
}

@Composable
private fun Rule(title: String, text: String) {
    Card {
        Text(title, fontWeight = FontWeight.Bold, color = EcoGold)
        Text(text, color = EcoInk)
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    // SpaceBetween pushes the label to the start and the value to the end of the full-width row.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = EcoMuted)
        Text(value, color = EcoInk, fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
    }
}

@Composable
private fun MenuButton(text: String, highlighted: Boolean = false, onClick: () -> Unit) {
    // A highlighted button uses the filled default colours, and any other uses the tonal colours.
    // Every MenuButton fills the available width.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = if (highlighted) ButtonDefaults.buttonColors() else ButtonDefaults.filledTonalButtonColors()
    ) {
        Text(text, textAlign = TextAlign.Center)
    }
}
