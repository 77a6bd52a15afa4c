/*
 * Holds the game's whole Compose-observable state and runs its main loop, so the UI reads these
 * fields and calls the public methods. A new game goes from requestNewGame to startGame(width,
 * height) to startRound, which spawns entities and launches a main-thread coroutine loop that
 * calls update each frame. update counts down every timer, moves the player, echoes and obstacles,
 * and resolves collisions. The loop ends in finishRound, which shows the round summary until
 * startNextRound runs, or in endGame. Each finished round turns the player's recorded path into an
 * Echo that replays in later rounds, and persistent totals are written to PlayerPrefs and then
 * read back.
 */
package com.prirevik.ecobarrio

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Needs startGame with real screen sizes before play. The loop and the power-up timers are
 * coroutines this class launches itself, and it cancels them when a game ends, when it returns to
 * the menu or when a new game starts.
 */
class GameState(
    private val playerPrefs: PlayerPrefs,
    private val soundPlayer: GameSoundPlayer = NoOpSoundPlayer
) {
    var currentScreen by mutableStateOf(Screen.MENU)
    var score by mutableIntStateOf(0)
    /**
     * Wallet, high score and lifetime totals start from PlayerPrefs and are re-read from it after
     * each write, so they show the stored value rather than a local sum.
     */
    var highScore by mutableIntStateOf(playerPrefs.getHighScore())
    var currentRound by mutableIntStateOf(1)
    /**
     * timeLeftMs counts down from currentRoundDurationMs. Their difference is the time elapsed in
     * the round, which drives path recording, echo playback and the echo damage grace period.
     */
    var timeLeftMs by mutableLongStateOf(GameConstants.ROUND_DURATION_MS)
    var currentRoundDurationMs by mutableLongStateOf(GameConstants.ROUND_DURATION_MS)
    var lives by mutableIntStateOf(GameConstants.MAX_LIVES)
    var walletCoins by mutableIntStateOf(playerPrefs.getCoins())
    var totalCoinsCollected by mutableIntStateOf(playerPrefs.getTotalCoinsCollected())
    var maxRoundAchieved by mutableIntStateOf(playerPrefs.getMaxRound())
    var totalEchoesAvoided by mutableIntStateOf(playerPrefs.getTotalEchoesAvoided())
    var gamesPlayed by mutableIntStateOf(playerPrefs.getGamesPlayed())

    val player = Player()
    /**
     * Echoes persist across rounds within a game and are cleared only by startGame.
     */
    val echoes = mutableStateListOf<Echo>()
    val collectibles = mutableStateListOf<Collectible>()
    val obstacles = mutableStateListOf<Obstacle>()
    val powerUps = mutableStateListOf<PowerUp>()
    val floatingTexts = mutableStateListOf<FloatingText>()
    /**
     * Cached copy of the upgrade levels stored in PlayerPrefs, loaded in init and updated by
     * buyUpgrade.
     */
    val upgradeLevels = mutableStateMapOf<UpgradeType, Int>()

    var isPaused by mutableStateOf(false)
    var isGeneratorActive by mutableStateOf(false)
    var isFlashlightActive by mutableStateOf(false)
    var isTutorialVisible by mutableStateOf(false)
    var tutorialStep by mutableIntStateOf(0)
    /**
     * Every *LeftMs field is a countdown that update lowers by the frame delta and clamps at zero.
     * A value above zero means the effect, banner or cooldown is active.
     */
    var damageCooldownLeftMs by mutableLongStateOf(0L)
    var echoDelayLeftMs by mutableLongStateOf(0L)
    var eventBannerText by mutableStateOf<String?>(null)
    var eventBannerLeftMs by mutableLongStateOf(0L)
    var missionToastText by mutableStateOf<String?>(null)
    var missionToastLeftMs by mutableLongStateOf(0L)
    var achievementToastText by mutableStateOf<String?>(null)
    var achievementToastLeftMs by mutableLongStateOf(0L)
    var roundSummary by mutableStateOf<RoundSummary?>(null)
    var activeRoundEvent by mutableStateOf<RoundEvent?>(null)
    var combo by mutableIntStateOf(0)
    var maxComboThisGame by mutableIntStateOf(0)
    var gameCoinsEarned by mutableIntStateOf(0)
    var objectsCollectedThisGame by mutableIntStateOf(0)
    var maxEchoesThisGame by mutableIntStateOf(0)
    var gameOverMessage by mutableStateOf("")
    var blessedCandleLeftMs by mutableLongStateOf(0L)
    var radioStopLeftMs by mutableLongStateOf(0L)
    var safeZoneLeftMs by mutableLongStateOf(0L)
    var safeZoneCenter by mutableStateOf(Offset.Zero)
    /**
     * Evaluated in a property initializer, which can use playerPrefs because it is a constructor
     * property.
     */
    var isDailyRewardAvailable by mutableStateOf(canClaimDailyReward())
    /**
     * Set by requestNewGame and cleared by startGame or returnToMenu. The private setter leaves
     * only those methods to change it.
     */
    var shouldStartNewGame by mutableStateOf(false)
        private set

    /**
     * The modulo keeps a stored index inside the deck even if the deck has shrunk since it was
     * saved.
     */
    val activeMission: MissionDefinition
        get() = MissionDeck[activeMissionIndex % MissionDeck.size]
    var activeMissionIndex by mutableIntStateOf(playerPrefs.getActiveMissionIndex())
    var activeMissionProgress by mutableIntStateOf(playerPrefs.getMissionProgress())

    /**
     * Stay at zero until startGame receives positive sizes. All spawning and bouncing bounds
     * derive from them.
     */
    private var screenWidth = 0f
    private var screenHeight = 0f
    private var gameLoopJob: Job? = null
    private var flashlightJob: Job? = null
    private var motorJob: Job? = null
    private var generatorJob: Job? = null
    /**
     * Time of the last update that actually ran. Zero means the next update uses the loop's own
     * delta.
     */
    private var lastProcessedUpdateMs = 0L
    /**
     * Marks a pause caused by backgrounding, so foregrounding undoes only that pause and never a
     * pause the player chose.
     */
    private var lifecyclePaused = false
    /**
     * Per-round flags, reset in startRound and cleared by echo hits or damage. finishRound reads
     * them for the clean-round mission and achievements.
     */
    private var noEchoHitThisRound = true
    private var noDamageThisRound = true
    private var roundStartScore = 0
    private var roundCoinsEarned = 0
    /**
     * The single obstacle added by a round event, kept so clearRoundEvent can remove exactly that
     * one.
     */
    private var temporaryEventObstacle: Obstacle? = null

    /**
     * Loads every catalog upgrade's saved level so upgradeLevel can read the map without touching
     * PlayerPrefs.
     */
    init {
        ShopCatalog.forEach { upgrade ->
            upgradeLevels[upgrade.type] = playerPrefs.getUpgradeLevel(upgrade.type)
        }
    }

    val activeMissionProgressText: String
        get() = activeMission.progressText(activeMissionProgress)

    /**
     * Each echo adds half a point of multiplier, so 2 echoes give 2.0 and 4 echoes give 3.0.
     */
    val scoreMultiplier: Float
        get() = 1f + echoes.size * 0.5f

    /**
     * Grows linearly with the current combo chain. takeDamage resets the chain to zero.
     */
    val comboMultiplier: Float
        get() = 1f + combo.coerceAtLeast(0) * GameConstants.COMBO_POINT_STEP

    val isBlessedCandleActive: Boolean
        get() = blessedCandleLeftMs > 0L

    val isRadioActive: Boolean
        get() = radioStopLeftMs > 0L

    val isSafeZoneActive: Boolean
        get() = safeZoneLeftMs > 0L

    /**
     * The zone is a circle fixed where the key was picked up. It protects only against echo hits,
     * not obstacles.
     */
    val isPlayerInSafeZone: Boolean
        get() = isSafeZoneActive && distance(player.position, safeZoneCenter) <= GameConstants.SAFE_ZONE_RADIUS

    /**
     * The branches are checked in order and the first match wins, so only one label shows even
     * when several effects are active.
     */
    val activePowerText: String
        get() = when {
            isGeneratorActive -> "Planta"
            isFlashlightActive -> "Linterna"
            // The motor effect is detected by comparing speed against the upgraded base, because
            // the motor has no flag of its own.
            player.speedMultiplier > baseSpeedMultiplier -> "Motor"
            player.isShielded -> "Escudo"
            isSafeZoneActive -> "Zona segura"
            isRadioActive -> "Radio"
            isBlessedCandleActive -> "Velon"
            activeRoundEvent?.type == RoundEventType.RAIN -> "Lluvia"
            else -> "Ninguno"
        }

    /**
     * Only raises the flag and switches screens. The actual reset waits for startGame, which needs
     * the play-area size.
     */
    fun requestNewGame() {
        shouldStartNewGame = true
        currentScreen = Screen.GAME
    }

    /**
     * Resets every per-game field, cancels any running loop and power timers, counts a played
     * game, then starts round 1.
     */
    fun startGame(width: Float, height: Float) {
        // Without positive sizes, spawn bounds and bouncing cannot be computed, so the call does
        // nothing and the flag stays set.
        if (width <= 0f || height <= 0f) return
        shouldStartNewGame = false
        screenWidth = width
        screenHeight = height
        // Cancelling first keeps an old loop or timer from changing the fresh state after the
        // reset.
        gameLoopJob?.cancel()
        cancelPowerJobs()
        clearRoundEvent()

        score = 0
        currentRound = 1
        lives = GameConstants.MAX_LIVES
        isPaused = false
        lifecyclePaused = false
        isGeneratorActive = false
        isFlashlightActive = false
        damageCooldownLeftMs = 0L
        echoDelayLeftMs = 0L
        blessedCandleLeftMs = 0L
        radioStopLeftMs = 0L
        safeZoneLeftMs = 0L
        safeZoneCenter = Offset.Zero
        combo = 0
        maxComboThisGame = 0
        gameCoinsEarned = 0
        objectsCollectedThisGame = 0
        maxEchoesThisGame = 0
        gameOverMessage = ""
        eventBannerText = null
        missionToastText = null
        achievementToastText = null
        lastProcessedUpdateMs = 0L
        roundSummary = null
        floatingTexts.clear()
        echoes.clear()
        // The wallet is re-read in case coins changed outside a game, for example through the
        // daily reward or the shop.
        walletCoins = playerPrefs.getCoins()
        isDailyRewardAvailable = canClaimDailyReward()
        // Read once per game, so a round-time upgrade bought later applies only to the next game.
        currentRoundDurationMs = roundDurationFromUpgrades()

        player.reset(width, height)
        player.speedMultiplier = baseSpeedMultiplier
        // Any START_SHIELD level gives one free hit at the start of a game.
        player.isShielded = upgradeLevel(UpgradeType.START_SHIELD) > 0

        playerPrefs.addGamePlayed()
        gamesPlayed = playerPrefs.getGamesPlayed()
        tutorialStep = 0
        // While the tutorial is visible, the loop keeps running but update is skipped, and input
        // and pausing are ignored.
        isTutorialVisible = !playerPrefs.hasSeenTutorial()
        // Screen is set after startRound. The loop's while condition reads it only on the
        // coroutine's first iteration.
        startRound()
        currentScreen = Screen.GAME
    }

    /**
     * Ignored while paused, while the tutorial is visible or outside the game screen.
     */
    fun movePlayerTo(target: Offset) {
        if (isPaused || isTutorialVisible || currentScreen != Screen.GAME) return
        player.moveTargetTo(target, screenWidth, screenHeight)
    }

    fun pauseGame() {
        if (currentScreen != Screen.GAME || isTutorialVisible) return
        isPaused = true
    }

    /**
     * Also clears lifecyclePaused, so a later foreground event does not try to resume a second
     * time.
     */
    fun resumeGame() {
        isPaused = false
        lifecyclePaused = false
    }

    /**
     * Pauses only a running, unpaused game, and records that the pause came from the lifecycle.
     */
    fun onAppBackgrounded() {
        if (currentScreen == Screen.GAME && !isPaused) {
            lifecyclePaused = true
            isPaused = true
        }
    }

    /**
     * Resumes only when onAppBackgrounded caused the pause, so a pause the player chose survives
     * backgrounding.
     */
    fun onAppForegrounded() {
        if (lifecyclePaused) {
            isPaused = false
            lifecyclePaused = false
        }
    }

    /**
     * Reuses the last stored size. If no game has started yet, both are zero and startGame
     * returns.
     */
    fun restartGame() {
        startGame(screenWidth, screenHeight)
    }

    /**
     * Leaving mid-game still records a positive score and the current round as best values before
     * the state is reset.
     */
    fun returnToMenu() {
        gameLoopJob?.cancel()
        cancelPowerJobs()
        clearRoundEvent()

        if (score > 0) {
            playerPrefs.saveHighScore(score)
            highScore = playerPrefs.getHighScore()
            playerPrefs.saveMaxRound(currentRound)
            maxRoundAchieved = playerPrefs.getMaxRound()
        }
        isPaused = false
        isTutorialVisible = false
        isGeneratorActive = false
        isFlashlightActive = false
        blessedCandleLeftMs = 0L
        radioStopLeftMs = 0L
        safeZoneLeftMs = 0L
        player.speedMultiplier = baseSpeedMultiplier
        echoDelayLeftMs = 0L
        shouldStartNewGame = false
        // Refreshed because achievements or missions may have paid coins during play.
        walletCoins = playerPrefs.getCoins()
        isDailyRewardAvailable = canClaimDailyReward()
        currentScreen = Screen.MENU
    }

    /**
     * Steps 0 through 3 are shown. Advancing from step 3 ends the tutorial and marks it seen.
     */
    fun nextTutorialStep() {
        if (tutorialStep >= 3) {
            finishTutorial()
        } else {
            tutorialStep += 1
        }
    }

    fun skipTutorial() {
        finishTutorial()
    }

    private fun finishTutorial() {
        playerPrefs.markTutorialSeen()
        isTutorialVisible = false
    }

    /**
     * currentRound was already incremented by finishRound, so this starts the following round.
     */
    fun startNextRound() {
        roundSummary = null
        currentScreen = Screen.GAME
        startRound()
        // The banner appears only from the second round on, once at least one echo exists.
        if (echoes.isNotEmpty()) showEvent("Tu pasado ha vuelto...", 2400L)
    }

    /**
     * Returns true only when a level was bought. It fails without spending when the upgrade is
     * maxed or spendCoins refuses the cost.
     */
    fun buyUpgrade(upgrade: ShopUpgrade): Boolean {
        val level = upgradeLevel(upgrade.type)
        if (level >= upgrade.maxLevel) {
            showMissionToast("Mejora al maximo")
            return false
        }
        // The price depends on the current level, so each purchase costs the next tier's price.
        val cost = upgrade.costFor(level)
        if (!playerPrefs.spendCoins(cost)) {
            showMissionToast("No tienes monedas suficientes")
            return false
        }
        val newLevel = level + 1
        playerPrefs.setUpgradeLevel(upgrade.type, newLevel)
        // Updated alongside PlayerPrefs so the UI and the speed and duration getters see the new
        // level at once.
        upgradeLevels[upgrade.type] = newLevel
        walletCoins = playerPrefs.getCoins()
        soundPlayer.play(GameSound.POWER)
        showMissionToast("Mejora comprada")
        // Runs on every purchase, but unlockAchievement pays out only the first time.
        unlockAchievement(AchievementType.FIRST_UPGRADE)
        return true
    }

    fun upgradeLevel(type: UpgradeType): Int = upgradeLevels[type] ?: 0

    fun isAchievementUnlocked(type: AchievementType): Boolean = playerPrefs.isAchievementUnlocked(type)

    /**
     * One claim per calendar day, decided by comparing todayKey strings.
     */
    fun claimDailyReward() {
        val today = todayKey()
        if (playerPrefs.getLastDailyRewardDay() == today) {
            isDailyRewardAvailable = false
            showMissionToast("Ya reclamaste hoy")
            return
        }
        val reward = 75
        // Passing false for both flags keeps this reward out of collected-coin totals and out of
        // round and game earnings.
        addCoins(reward, countAsCollected = false, countForGame = false)
        playerPrefs.setLastDailyRewardDay(today)
        isDailyRewardAvailable = false
        showMissionToast("Recompensa diaria: +$reward monedas")
        soundPlayer.play(GameSound.ROUND_COMPLETE)
    }

    /**
     * Resets the per-round state and restarts the loop. Echoes and the round counter carry over
     * from earlier rounds.
     */
    private fun startRound() {
        clearRoundEvent()
        timeLeftMs = currentRoundDurationMs
        // Gives the player a head start before echoes appear. Round 1 has no echoes, so it needs
        // no delay.
        echoDelayLeftMs = if (echoes.isEmpty()) 0L else GameConstants.ECHO_START_DELAY_MS
        // Echoes stay hidden until update starts replaying them after the delay.
        echoes.forEach { it.hide() }
        maxEchoesThisGame = max(maxEchoesThisGame, echoes.size)
        damageCooldownLeftMs = 0L
        noEchoHitThisRound = true
        noDamageThisRound = true
        roundStartScore = score
        roundCoinsEarned = 0
        // Zero makes the first update of the round use the loop delta, not a gap that spans the
        // summary screen.
        lastProcessedUpdateMs = 0L
        player.clearPath()
        // Entities spawn before the event so that randomSafePosition for the event obstacle sees
        // the reset player position.
        spawnEntities()
        maybeStartRoundEvent()
        runGameLoop()
    }

    /**
     * Replaces all collectibles, obstacles and power-ups with a fresh set sized for currentRound.
     */
    private fun spawnEntities() {
        collectibles.clear()
        obstacles.clear()
        powerUps.clear()

        // Collectibles use the default 55 px margin and keep 150 px from the player when
        // randomSafePosition can find such a spot.
        val collectibleCount = collectibleCountForRound()
        repeat(collectibleCount) {
            collectibles.add(Collectible(weightedCollectibleType(), randomSafePosition()))
        }

        val obstacleCount = obstacleCountForRound()
        repeat(obstacleCount) {
            val type = obstacleTypeForRound()
            obstacles.add(
                Obstacle(
                    type = type,
                    position = randomSafePosition(margin = 82f),
                    speed = movingSpeedFor(type),
                    direction = randomDirection()
                )
            )
        }

        // Round 1 gives 0.33, round 9 gives 0.57, and round 10 or later is capped at 0.58. A round
        // has at most one power-up.
        val powerUpChance = (0.30f + currentRound * 0.03f).coerceAtMost(0.58f)
        if (Random.nextFloat() < powerUpChance) {
            powerUps.add(PowerUp(PowerUpType.entries.random(), randomSafePosition(margin = 90f)))
        }
    }

    /**
     * The loop stops when the screen changes, time runs out or lives reach zero. It then ends the
     * game or the round depending on why it stopped.
     */
    private fun runGameLoop() {
        gameLoopJob?.cancel()
        // Runs on the main dispatcher, so update and the Compose state writes stay on the UI
        // thread.
        gameLoopJob = CoroutineScope(Dispatchers.Main).launch {
            var lastTime = System.currentTimeMillis()
            // Pausing does not stop this loop. It only skips update, so the loop itself stays
            // alive.
            while (currentScreen == Screen.GAME && timeLeftMs > 0L && lives > 0) {
                val currentTime = System.currentTimeMillis()
                val deltaTime = currentTime - lastTime
                lastTime = currentTime

                if (!isPaused && !isTutorialVisible) {
                    update(deltaTime)
                }

                delay(GameConstants.FRAME_TIME_MS)
            }

            // Leaving the game screen, as returnToMenu does, exits without a summary or game over.
            if (currentScreen != Screen.GAME) return@launch
            // Checked before time, so losing the last life on the final frame ends the game rather
            // than the round.
            if (lives <= 0) {
                endGame()
            } else if (timeLeftMs <= 0L) {
                finishRound()
            }
        }
    }

    /**
     * Throttles and clamps the elapsed time, runs the countdowns, then moves everything and
     * resolves collisions. Player movement comes before recording and collisions, so checks use
     * this frame's positions.
     */
    private fun update(deltaTime: Long) {
        val now = System.currentTimeMillis()
        // After a pause, lastProcessedUpdateMs is stale, so this difference spans the whole pause.
        val elapsedSinceLastUpdate = if (lastProcessedUpdateMs == 0L) deltaTime else now - lastProcessedUpdateMs
        // Returning without updating lastProcessedUpdateMs lets the skipped time accumulate into
        // the next update.
        if (elapsedSinceLastUpdate < GameConstants.MIN_UPDATE_INTERVAL_MS) return
        lastProcessedUpdateMs = now
        // Caps each step, so a 10-second gap after a pause advances the game by at most
        // MAX_UPDATE_DELTA_MS instead of draining the clock.
        val frameDelta = elapsedSinceLastUpdate.coerceIn(1L, GameConstants.MAX_UPDATE_DELTA_MS)

        // A timer clamps at zero, which lets the loop condition timeLeftMs > 0 end the round.
        timeLeftMs = (timeLeftMs - frameDelta).coerceAtLeast(0L)
        damageCooldownLeftMs = (damageCooldownLeftMs - frameDelta).coerceAtLeast(0L)
        echoDelayLeftMs = (echoDelayLeftMs - frameDelta).coerceAtLeast(0L)
        eventBannerLeftMs = (eventBannerLeftMs - frameDelta).coerceAtLeast(0L)
        missionToastLeftMs = (missionToastLeftMs - frameDelta).coerceAtLeast(0L)
        achievementToastLeftMs = (achievementToastLeftMs - frameDelta).coerceAtLeast(0L)
        blessedCandleLeftMs = (blessedCandleLeftMs - frameDelta).coerceAtLeast(0L)
        radioStopLeftMs = (radioStopLeftMs - frameDelta).coerceAtLeast(0L)
        safeZoneLeftMs = (safeZoneLeftMs - frameDelta).coerceAtLeast(0L)

        // Banner and toast texts are cleared only here, so they stay visible while the game is
        // paused.
        if (eventBannerLeftMs == 0L) eventBannerText = null
        if (missionToastLeftMs == 0L) missionToastText = null
        if (achievementToastLeftMs == 0L) achievementToastText = null
        updateRoundEvent(frameDelta)
        updateFloatingTexts(frameDelta)
        // Rain slows movement through the environment multiplier on top of any motor or upgrade
        // speed.
        player.updateMovement(frameDelta, movementEnvironmentMultiplier())
        // Elapsed round time, for example 30000 - 12000 = 18000 ms. Recording the position against
        // this time is what a later echo replays.
        val timeInRound = currentRoundDurationMs - timeLeftMs
        player.recordPosition(timeInRound)

        // While the delay runs, echoes are hidden again each frame. While the generator runs,
        // echoes freeze where they are.
        if (echoDelayLeftMs > 0L) {
            echoes.forEach { it.hide() }
        } else if (!isGeneratorActive) {
            // Echoes replay their recorded paths 2 s behind the current round time.
            val playbackTime = (timeInRound - GameConstants.ECHO_START_DELAY_MS).coerceAtLeast(0L)
            echoes.forEach { it.updatePosition(playbackTime) }
        }

        // Obstacles move before collisions are checked, so a collision uses their new positions.
        moveObstacles(frameDelta)
        pushCollectiblesWithEchoes(frameDelta)
        checkCollisions()
        checkMultiplierMission()
    }

    /**
     * Texts rise 42 px per second, so a 500 ms step lifts one by 21 px. They are removed once
     * their lifetime runs out.
     */
    private fun updateFloatingTexts(deltaTime: Long) {
        floatingTexts.forEach { text ->
            text.ttlMs -= deltaTime
            // Offset is immutable, so subtracting assigns a new value.
            text.position -= Offset(0f, deltaTime / 1000f * 42f)
        }
        floatingTexts.removeAll { it.ttlMs <= 0L }
    }

    /**
     * Moves obstacles in a straight line and reflects them off the play-area edges. The radio
     * effect freezes them all.
     */
    private fun moveObstacles(deltaTime: Long) {
        if (radioStopLeftMs > 0L) return
        obstacles.forEach { obstacle ->
            if (obstacle.speed <= 0f) return@forEach
            // Speed is in px per second, so 56 px/s over 20 ms moves about 1.1 px along the unit
            // direction.
            var next = obstacle.position + obstacle.direction * (obstacle.speed * deltaTime / 1000f)
            var direction = obstacle.direction
            // Obstacles stay 63 px from the sides and bottom and below the reserved top band.
            val margin = 63f
            val topMargin = gameplayTopMargin(margin)
            // Forcing maxY above topMargin keeps the coerceIn range below non-empty, even on a
            // very short screen.
            val maxY = (screenHeight - margin).coerceAtLeast(topMargin + 1f)

            // Crossing a side flips only the x direction and clamps the point back inside, so the
            // obstacle bounces.
            if (next.x !in margin..(screenWidth - margin)) {
                direction = Offset(-direction.x, direction.y)
                next = next.copy(x = next.x.coerceIn(margin, screenWidth - margin))
            }
            if (next.y !in topMargin..maxY) {
                direction = Offset(direction.x, -direction.y)
                next = next.copy(y = next.y.coerceIn(topMargin, maxY))
            }

            obstacle.direction = direction
            obstacle.position = next
        }
    }

    /**
     * Echoes nudge nearby collectibles directly away from themselves, which can carry items out of
     * the player's reach.
     */
    private fun pushCollectiblesWithEchoes(deltaTime: Long) {
        // Hidden or frozen echoes do not push, matching the conditions under which they move.
        if (echoDelayLeftMs > 0L || isGeneratorActive) return

        echoes.forEach { echo ->
            collectibles.forEach { collectible ->
                val dx = collectible.position.x - echo.currentPosition.x
                val dy = collectible.position.y - echo.currentPosition.y
                val distance = sqrt(dx * dx + dy * dy)

                // The 0.1 lower bound avoids dividing by a near-zero distance when an echo sits on
                // top of an item.
                if (distance in 0.1f..GameConstants.ECHO_PUSH_RADIUS) {
                    // The push distance scales with frame time, so speed stays constant whatever
                    // the frame rate.
                    val push = deltaTime / 1000f * GameConstants.ECHO_PUSH_STRENGTH
                    val margin = 20f
                    // dx / distance is the unit direction away from the echo. The result is
                    // clamped to a 20 px border and the top band.
                    val nextX = (collectible.position.x + (dx / distance) * push).coerceIn(margin, screenWidth - margin)
                    val nextY = (collectible.position.y + (dy / distance) * push).coerceIn(gameplayTopMargin(margin), screenHeight - margin)
                    collectible.position = Offset(nextX, nextY)
                }
            }
        }
    }

    /**
     * Order matters: pickups come first, then echo and obstacle damage, and last at most one
     * power-up per frame.
     */
    private fun checkCollisions() {
        // filter builds a separate list, so collectItem can mark items while this pass runs.
        // Collected items are removed afterwards in one pass.
        collectibles
            .filter { !it.isCollected && isColliding(player.position, it.position, GameConstants.COLLECTIBLE_RADIUS) }
            .forEach(::collectItem)
        collectibles.removeAll { it.isCollected }

        val roundElapsed = currentRoundDurationMs - timeLeftMs
        // Echoes cannot hurt during the first 2650 ms of a round, whether or not echo playback has
        // started.
        val echoCanDamage = roundElapsed > 2_650L

        // Echo damage is blocked by the generator, the start delay, the grace period and the safe
        // zone. Obstacle damage below ignores all of these.
        if (!isGeneratorActive && echoDelayLeftMs == 0L && echoCanDamage && !isPlayerInSafeZone &&
            echoes.any { isColliding(player.position, it.currentPosition, GameConstants.ECHO_RADIUS) }
        ) {
            noEchoHitThisRound = false
            takeDamage()
        }

        // Can run in the same frame as an echo hit. The damage cooldown makes the second call
        // return at once.
        if (obstacles.any { isColliding(player.position, it.position, GameConstants.OBSTACLE_RADIUS) }) {
            takeDamage()
        }

        // Uses a 20 px pickup radius plus the player radius. Only the first overlapping power-up
        // is taken per frame.
        powerUps.firstOrNull { isColliding(player.position, it.position, 20f) }?.let { item ->
            activatePowerUp(item)
            powerUps.remove(item)
        }
    }

    /**
     * Marks the item collected, then awards score, coins, combo, mission progress and any special
     * effect for its type.
     */
    private fun collectItem(collectible: Collectible) {
        collectible.isCollected = true
        // combo is incremented before scoring, so even the first pickup gets combo 1 in its
        // multipliers.
        combo += 1
        maxComboThisGame = max(maxComboThisGame, combo)
        objectsCollectedThisGame += 1
        // With 2 echoes (×2.0) and a base of 10, a pickup scores 10 × 2.0 × the combo multiplier,
        // truncated to an Int.
        val points = (scoreForType(collectible.type) * scoreMultiplier * comboMultiplier).toInt()
        score += points
        addFloatingText("+$points", collectible.position, Color(0xFFFFF0A3))

        // Coins also grow with the combo. A type whose base is 0 pays no coins, whatever the
        // combo.
        val coins = (coinsForType(collectible.type) * (1f + combo * GameConstants.COMBO_COIN_STEP)).toInt()
        if (coins > 0) {
            addCoins(coins.coerceAtLeast(1), countAsCollected = true)
            addFloatingText("+${coins} monedas", collectible.position + Offset(0f, 24f), Color(0xFFFFC857))
        }

        // Combo text appears only at chain lengths 2, 3, 5 and 10.
        if (combo in setOf(2, 3, 5, 10)) {
            addFloatingText("Combo x$combo", player.position - Offset(0f, 22f), Color(0xFFFFC857))
        }
        if (combo >= 5) unlockAchievement(AchievementType.COMBO_FIVE)
        if (combo >= 10) unlockAchievement(AchievementType.COMBO_TEN)

        // Only batteries, golden ones included, advance the battery mission. The rare types also
        // start timed effects.
        when (collectible.type) {
            CollectibleType.BATTERY -> advanceMission(MissionType.COLLECT_BATTERIES)
            CollectibleType.GOLDEN_BATTERY -> {
                advanceMission(MissionType.COLLECT_BATTERIES)
                unlockAchievement(AchievementType.GOLDEN_BATTERY)
                showEvent("Bateria dorada!", 1_900L)
            }
            CollectibleType.BLESSED_CANDLE -> {
                blessedCandleLeftMs = GameConstants.BLESSED_CANDLE_DURATION_MS
                showEvent("Velon bendecido", 1_900L)
            }
            CollectibleType.COLMADO_RADIO -> {
                radioStopLeftMs = GameConstants.RADIO_STOP_DURATION_MS
                showEvent("Radio del colmado", 1_900L)
            }
            CollectibleType.BARRIO_KEY -> {
                // The safe zone stays at the pickup spot and does not follow the player.
                safeZoneCenter = player.position
                safeZoneLeftMs = GameConstants.SAFE_ZONE_DURATION_MS
                showEvent("Llave del barrio", 1_900L)
            }
            CollectibleType.BIG_COIN -> showEvent("Moneda grande!", 1_600L)
            else -> Unit
        }
        soundPlayer.play(GameSound.COLLECT)
    }

    /**
     * At most one hit counts per DAMAGE_COOLDOWN_MS. A shield absorbs the hit, but the combo is
     * lost either way.
     */
    private fun takeDamage() {
        // This early return also keeps the cooldown from restarting while the player stays in
        // contact.
        if (damageCooldownLeftMs > 0L) return
        damageCooldownLeftMs = GameConstants.DAMAGE_COOLDOWN_MS
        soundPlayer.play(GameSound.DAMAGE)
        noDamageThisRound = false
        if (combo > 0) addFloatingText("Combo roto", player.position - Offset(0f, 24f), Color(0xFFFF7A69))
        combo = 0
        if (player.isShielded) {
            player.isShielded = false
            addFloatingText("Escudo", player.position, Color(0xFFB9FCFF))
        } else {
            // Only an unshielded hit costs a life. The loop sees lives at zero on its next check
            // and ends the game.
            lives -= 1
            addFloatingText("-1 vida", player.position, Color(0xFFFF7A69))
            val center = Offset(screenWidth / 2f, screenHeight / 2f)
            player.position = center
            // Moving the target to the center as well stops the player from heading on toward the
            // old target after the reset.
            player.moveTargetTo(center, screenWidth, screenHeight)
        }
    }

    /**
     * Timed power-ups end through a coroutine counting unpaused game time. The shield has no timer
     * and lasts until a hit uses it.
     */
    private fun activatePowerUp(powerUp: PowerUp) {
        soundPlayer.play(GameSound.POWER)
        addFloatingText(powerLabel(powerUp.type), powerUp.position, Color(0xFF9BF5FF))
        when (powerUp.type) {
            PowerUpType.FLASHLIGHT -> {
                isFlashlightActive = true
                // Cancelling the previous job makes a second pickup restart the full duration, so
                // the old timer cannot end the effect early.
                flashlightJob?.cancel()
                flashlightJob = CoroutineScope(Dispatchers.Main).launch {
                    delayGameTime(flashlightDurationMs)
                    isFlashlightActive = false
                }
            }
            PowerUpType.GENERATOR -> {
                isGeneratorActive = true
                advanceMission(MissionType.USE_GENERATOR)
                generatorJob?.cancel()
                generatorJob = CoroutineScope(Dispatchers.Main).launch {
                    delayGameTime(generatorDurationMs)
                    isGeneratorActive = false
                }
            }
            PowerUpType.MOTOR -> {
                // Set directly on the player. The job restores the upgraded base speed, not a
                // value saved before the pickup.
                player.speedMultiplier = motorSpeedMultiplier
                motorJob?.cancel()
                motorJob = CoroutineScope(Dispatchers.Main).launch {
                    delayGameTime(motorDurationMs)
                    player.speedMultiplier = baseSpeedMultiplier
                }
            }
            PowerUpType.SHIELD -> player.isShielded = true
        }
    }

    /** Waits [ms] of unpaused time: like update, it stands still while paused or in the tutorial. */
    private suspend fun delayGameTime(ms: Long) {
        // Each tick adds wall time to the countdown only while unpaused, so a 5 s power lasts 5 s
        // of play however long the game is paused.
        var left = ms
        var last = System.currentTimeMillis()
        while (left > 0L) {
            delay(GameConstants.FRAME_TIME_MS)
            val now = System.currentTimeMillis()
            if (!isPaused && !isTutorialVisible) left -= now - last
            last = now
        }
    }

    /**
     * Circle-overlap test that compares the center distance with the object radius plus the
     * player's.
     */
    private fun isColliding(from: Offset, to: Offset, radius: Float): Boolean {
        val dx = from.x - to.x
        val dy = from.y - to.y
        // Adds the player's 30 px radius to every radius. A collectible (20) is picked up within
        // 50 px, and an echo or obstacle (25) hits within 55 px.
        return sqrt(dx * dx + dy * dy) < radius + GameConstants.PLAYER_RADIUS
    }

    /**
     * Base points per type, before the echo and combo multipliers in collectItem.
     */
    private fun scoreForType(type: CollectibleType): Int = when (type) {
        CollectibleType.BATTERY -> GameConstants.SCORE_BATTERY
        CollectibleType.GOLDEN_BATTERY -> GameConstants.SCORE_GOLDEN_BATTERY
        CollectibleType.BLESSED_CANDLE -> GameConstants.SCORE_BLESSED_CANDLE
        CollectibleType.COLMADO_RADIO -> GameConstants.SCORE_COLMADO_RADIO
        CollectibleType.BARRIO_KEY -> GameConstants.SCORE_BARRIO_KEY
        CollectibleType.BIG_COIN -> GameConstants.SCORE_BIG_COIN
        CollectibleType.CANDLE -> GameConstants.SCORE_CANDLE
        CollectibleType.COIN -> GameConstants.SCORE_COIN
        CollectibleType.FOOD -> GameConstants.SCORE_FOOD
        CollectibleType.PART -> GameConstants.SCORE_PART
    }

    /**
     * Coin values for some types grow with the echo count. For example, with 4 echoes a coin pays
     * 1 + 2 = 3 and a big coin pays 18, before the combo bonus.
     */
    private fun coinsForType(type: CollectibleType): Int = when (type) {
        CollectibleType.COIN -> 1 + echoes.size / 2
        CollectibleType.BIG_COIN -> 14 + echoes.size
        CollectibleType.BATTERY -> 0
        CollectibleType.GOLDEN_BATTERY -> 8 + echoes.size
        CollectibleType.BLESSED_CANDLE -> 3
        CollectibleType.COLMADO_RADIO -> 3
        CollectibleType.BARRIO_KEY -> 5
        CollectibleType.CANDLE -> 0
        CollectibleType.FOOD -> 0
        CollectibleType.PART -> 0
    }

    /**
     * Adds the round bonus, turns the round's path into a new echo, records progress and
     * achievements, then shows the summary screen.
     */
    private fun finishRound() {
        val completedRound = currentRound
        // The bonus is multiplied by the echo count before this round's echo is added.
        val bonus = (GameConstants.SCORE_ROUND_BONUS * scoreMultiplier).toInt()
        score += bonus
        addFloatingText("+$bonus bono", player.position, Color(0xFF64D37C))

        // An empty path adds no echo, so the next round's echo count stays the same.
        val recordedPath = player.getRecordedPath()
        if (recordedPath.isNotEmpty()) {
            echoes.add(Echo(recordedPath))
            // Drops the oldest echoes first, so at most MAX_ECHOES of the most recent rounds
            // replay.
            while (echoes.size > GameConstants.MAX_ECHOES) echoes.removeAt(0)
        }
        maxEchoesThisGame = max(maxEchoesThisGame, echoes.size)

        // Records the completed round. endGame records the round that was in progress.
        playerPrefs.saveMaxRound(completedRound)
        maxRoundAchieved = playerPrefs.getMaxRound()
        advanceMission(MissionType.SURVIVE_ROUNDS)
        // Round 1 has no echoes to avoid, so only later rounds count.
        if (noEchoHitThisRound && completedRound > 1) {
            // After the add, size - 1 is the number of echoes faced this round unless the cap
            // dropped one. For example, 3 echoes now counts 2 avoided, never fewer than 1.
            val avoided = max(1, echoes.size - 1)
            playerPrefs.addEchoesAvoided(avoided)
            totalEchoesAvoided = playerPrefs.getTotalEchoesAvoided()
            advanceMission(MissionType.CLEAN_ECHO_ROUND)
        }
        unlockAchievement(AchievementType.FIRST_ROUND)
        if (noDamageThisRound) unlockAchievement(AchievementType.NO_DAMAGE_ROUND)
        if (completedRound >= 5) unlockAchievement(AchievementType.ROUND_FIVE)
        if (completedRound >= 10) unlockAchievement(AchievementType.ROUND_TEN)
        if (echoes.size >= 5) unlockAchievement(AchievementType.FIVE_ECHOES)
        // Checked again because the newly added echo may have lifted the multiplier to 3 or more.
        checkMultiplierMission()
        // pointsGained includes the round bonus added above.
        roundSummary = RoundSummary(
            completedRound = completedRound,
            activeEchoes = echoes.size,
            pointsGained = score - roundStartScore,
            coinsGained = roundCoinsEarned,
            multiplier = scoreMultiplier
        )
        // Incremented after the summary is built, so the summary shows the round just finished.
        currentRound += 1
        soundPlayer.play(GameSound.ROUND_COMPLETE)
        clearRoundEvent()
        currentScreen = Screen.ROUND_SUMMARY
    }

    /**
     * By default, coins count toward round and game earnings only while the game screen is shown.
     * Zero or negative amounts are ignored.
     */
    private fun addCoins(amount: Int, countAsCollected: Boolean, countForGame: Boolean = currentScreen == Screen.GAME) {
        if (amount <= 0) return
        playerPrefs.addCoins(amount)
        walletCoins = playerPrefs.getCoins()
        // Round and game earnings feed the round summary and game totals. The wallet and the
        // collected totals are kept in PlayerPrefs.
        if (countForGame) {
            roundCoinsEarned += amount
            gameCoinsEarned += amount
        }
        if (countAsCollected) {
            playerPrefs.addTotalCoinsCollected(amount)
            totalCoinsCollected = playerPrefs.getTotalCoinsCollected()
        }
    }

    /**
     * Stops all timers and the event, stores the best score and round, picks a random message and
     * switches to the game-over screen.
     */
    private fun endGame() {
        gameLoopJob?.cancel()
        cancelPowerJobs()
        clearRoundEvent()

        // saveHighScore and saveMaxRound are called unconditionally. The fields then show whatever
        // values PlayerPrefs keeps.
        playerPrefs.saveHighScore(score)
        playerPrefs.saveMaxRound(currentRound)
        highScore = playerPrefs.getHighScore()
        maxRoundAchieved = playerPrefs.getMaxRound()
        gameOverMessage = listOf(
            "Tu pasado te atrapo.",
            "Estuviste cerca.",
            "Una ronda mas y lo logras.",
            "El barrio todavia necesita luz.",
            "Sobrevive a tus propios errores."
        ).random()
        soundPlayer.play(GameSound.GAME_OVER)
        currentScreen = Screen.GAME_OVER
    }

    /**
     * The jobs are set to null as well as cancelled, so later cancel calls have nothing left to
     * stop.
     */
    private fun cancelPowerJobs() {
        generatorJob?.cancel()
        motorJob?.cancel()
        flashlightJob?.cancel()
        generatorJob = null
        motorJob = null
        flashlightJob = null
    }

    /**
     * Only the active mission moves. Progress of any other type is dropped, not banked.
     */
    private fun advanceMission(type: MissionType, amount: Int = 1) {
        if (activeMission.type != type) return
        activeMissionProgress += amount
        // On completion, pays the reward, moves to the next mission in the deck (wrapping to the
        // first) and resets progress to zero.
        if (activeMissionProgress >= activeMission.target) {
            val completed = activeMission
            addCoins(completed.rewardCoins, countAsCollected = false)
            activeMissionIndex = (activeMissionIndex + 1) % MissionDeck.size
            activeMissionProgress = 0
            playerPrefs.saveMission(activeMissionIndex, activeMissionProgress)
            showMissionToast("Mision completada: +${completed.rewardCoins} monedas")
            soundPlayer.play(GameSound.ROUND_COMPLETE)
        } else {
            // Progress is saved after every step, so it survives between sessions.
            playerPrefs.saveMission(activeMissionIndex, activeMissionProgress)
        }
    }

    /**
     * Called from every update, so while 4 or more echoes hold the multiplier at 3.0 it advances
     * once per processed update.
     */
    private fun checkMultiplierMission() {
        if (activeMission.type == MissionType.REACH_MULTIPLIER && scoreMultiplier >= 3f) {
            advanceMission(MissionType.REACH_MULTIPLIER)
        }
    }

    private fun unlockAchievement(type: AchievementType) {
        // Each achievement pays out once. A type missing from AchievementCatalog returns before it
        // is marked unlocked.
        if (playerPrefs.isAchievementUnlocked(type)) return
        val definition = AchievementCatalog.firstOrNull { it.type == type } ?: return
        playerPrefs.unlockAchievement(type)
        // Achievement coins count toward the round and game earnings only when unlocked during
        // play. A shop or menu unlock does not.
        addCoins(definition.rewardCoins, countAsCollected = false, countForGame = currentScreen == Screen.GAME)
        achievementToastText = "Logro: ${definition.title} +${definition.rewardCoins}"
        achievementToastLeftMs = 3_200L
        soundPlayer.play(GameSound.ROUND_COMPLETE)
    }

    /**
     * From round 3 on, may start one random event per round, and adds an obstacle for the dog and
     * blocked-street events.
     */
    private fun maybeStartRoundEvent() {
        if (currentRound < 3 || activeRoundEvent != null) return
        // For example, round 4 gives a 24 % chance, round 7 gives 36 % and round 9 or later gives
        // 48 %.
        val chance = when {
            currentRound <= 5 -> 0.24f
            currentRound <= 8 -> 0.36f
            else -> 0.48f
        }
        // Rolling above the chance skips the event, so a roll equal to the chance still starts
        // one.
        if (Random.nextFloat() > chance) return

        val type = RoundEventType.entries.random()
        activeRoundEvent = RoundEvent(type, title = type.title(), timeLeftMs = GameConstants.SURPRISE_EVENT_DURATION_MS)
        showEvent(type.title(), 2_500L)

        when (type) {
            // Dog speed grows 7 px/s per round: round 5 gives 145 + 35 = 180, and the 235 cap
            // applies from round 13.
            RoundEventType.LOOSE_DOG -> addTemporaryEventObstacle(
                Obstacle(
                    type = ObstacleType.DOG,
                    position = randomSafePosition(margin = 90f),
                    speed = (145f + currentRound * 7f).coerceAtMost(235f),
                    direction = randomDirection()
                )
            )
            // A blocked street adds a stationary cable. Its zero speed makes moveObstacles skip
            // it.
            RoundEventType.BLOCKED_STREET -> addTemporaryEventObstacle(
                Obstacle(
                    type = ObstacleType.CABLE,
                    position = randomSafePosition(margin = 96f),
                    speed = 0f,
                    direction = Offset.Zero
                )
            )
            // These events add no obstacle. Rain slows the player through
            // movementEnvironmentMultiplier, and the rest have no effect here beyond the banner.
            RoundEventType.BLACKOUT,
            RoundEventType.NEIGHBOR_GENERATOR,
            RoundEventType.RAIN -> Unit
        }
    }

    /**
     * Counts the event down with game time and clears it, with its obstacle, when the time runs
     * out.
     */
    private fun updateRoundEvent(deltaTime: Long) {
        val event = activeRoundEvent ?: return
        event.timeLeftMs -= deltaTime
        if (event.timeLeftMs <= 0L) {
            clearRoundEvent()
        }
    }

    /**
     * Tracks the obstacle separately so the round's regular obstacles are not touched when the
     * event ends.
     */
    private fun addTemporaryEventObstacle(obstacle: Obstacle) {
        temporaryEventObstacle = obstacle
        obstacles.add(obstacle)
    }

    /**
     * Called at round start, round end, game end and on return to the menu, so an event obstacle
     * never carries over.
     */
    private fun clearRoundEvent() {
        temporaryEventObstacle?.let(obstacles::remove)
        temporaryEventObstacle = null
        activeRoundEvent = null
    }

    private fun showEvent(text: String, durationMs: Long) {
        eventBannerText = text
        eventBannerLeftMs = durationMs
    }

    private fun showMissionToast(text: String) {
        missionToastText = text
        missionToastLeftMs = 2_700L
    }

    /**
     * Drops the oldest text first, so the list holds at most 25 entries.
     */
    private fun addFloatingText(text: String, position: Offset, color: Color) {
        if (floatingTexts.size > 24) floatingTexts.removeAt(0)
        floatingTexts.add(FloatingText(text = text, position = position, color = color))
    }

    /**
     * The rare roll comes first. Otherwise one uniform roll picks a band: coin 24 %, candle 18 %,
     * food 18 %, battery up to batteryLimit and part for the rest.
     */
    private fun weightedCollectibleType(): CollectibleType {
        rareCollectibleType()?.let { return it }

        val roll = Random.nextFloat()
        // Batteries take 14 % in round 1, 20 % in rounds 2 and 3 and 26 % later, and parts shrink
        // from 26 % to 14 % in step.
        val batteryLimit = when {
            currentRound <= 1 -> 0.74f
            currentRound <= 3 -> 0.80f
            else -> 0.86f
        }
        return when {
            roll < 0.24f -> CollectibleType.COIN
            roll < 0.42f -> CollectibleType.CANDLE
            roll < 0.60f -> CollectibleType.FOOD
            roll < batteryLimit -> CollectibleType.BATTERY
            else -> CollectibleType.PART
        }
    }

    /**
     * Returns null unless a roll falls within the chance for the round. A hit then picks one of
     * the five rare types with equal odds.
     */
    private fun rareCollectibleType(): CollectibleType? {
        val chance = when {
            currentRound <= 1 -> 0.015f
            currentRound <= 3 -> 0.028f
            currentRound <= 6 -> 0.045f
            else -> 0.062f
        }
        if (Random.nextFloat() > chance) return null
        return listOf(
            CollectibleType.GOLDEN_BATTERY,
            CollectibleType.BIG_COIN,
            CollectibleType.BLESSED_CANDLE,
            CollectibleType.COLMADO_RADIO,
            CollectibleType.BARRIO_KEY
        ).random()
    }

    /**
     * Rounds 4 to 7 add one item per round, so round 5 gives 11. Later rounds add one per two
     * rounds, so round 11 gives 14, capped at 15.
     */
    private fun collectibleCountForRound(): Int = when {
        currentRound == 1 -> 7
        currentRound == 2 -> 8
        currentRound == 3 -> 9
        currentRound in 4..7 -> (9 + currentRound - 3).coerceAtMost(13)
        else -> (12 + (currentRound - 7) / 2).coerceAtMost(15)
    }

    /**
     * Round 5 gives 4 + 2 = 6. Round 11 gives 8 + 2 = 10, and the cap of 11 is reached at round
     * 13.
     */
    private fun obstacleCountForRound(): Int = when {
        currentRound == 1 -> 2
        currentRound == 2 -> 3
        currentRound == 3 -> 4
        currentRound in 4..7 -> (4 + currentRound - 3).coerceAtMost(8)
        else -> (8 + (currentRound - 7) / 2).coerceAtMost(11)
    }

    /**
     * New obstacle types appear as rounds rise: dogs from round 2, cars from round 4, and any type
     * after round 6.
     */
    private fun obstacleTypeForRound(): ObstacleType = when {
        currentRound <= 1 -> listOf(ObstacleType.HOLE, ObstacleType.CABLE).random()
        currentRound <= 3 -> listOf(ObstacleType.HOLE, ObstacleType.CABLE, ObstacleType.DOG).random()
        currentRound <= 6 -> listOf(ObstacleType.HOLE, ObstacleType.CABLE, ObstacleType.DOG, ObstacleType.CAR).random()
        else -> ObstacleType.entries.random()
    }

    /**
     * Speed grows with the rounds past 3 and is capped at 170 px/s. Holes and cables never move.
     */
    private fun movingSpeedFor(type: ObstacleType): Float {
        val difficulty = max(0, currentRound - 3)
        val baseSpeed = when (type) {
            // Dogs spawned in round 2 are stationary. Dogs in round 5 move at 42 + 2 × 7 = 56
            // px/s.
            ObstacleType.DOG -> if (currentRound >= 3) 42f + difficulty * 7f else 0f
            ObstacleType.CAR -> if (currentRound >= 4) 54f + difficulty * 8f else 0f
            ObstacleType.HOLE -> 0f
            ObstacleType.CABLE -> 0f
        }
        return baseSpeed.coerceAtMost(170f)
    }

    /**
     * Scales player movement by the active event, and only rain changes it.
     */
    private fun movementEnvironmentMultiplier(): Float {
        return when (activeRoundEvent?.type) {
            RoundEventType.RAIN -> 0.82f
            else -> 1f
        }
    }

    /**
     * Tries 16 random points inside the margins and the top band, returning the first one more
     * than 150 px from the player. The last draw has no distance check.
     */
    private fun randomSafePosition(margin: Float = 55f): Offset {
        // Coercing to at least 1 keeps the area valid on screens smaller than twice the margin.
        val safeWidth = (screenWidth - margin * 2).coerceAtLeast(1f)
        val topMargin = gameplayTopMargin(margin)
        val maxY = (screenHeight - margin).coerceAtLeast(topMargin + 1f)
        val safeHeight = (maxY - topMargin).coerceAtLeast(1f)
        repeat(16) {
            val candidate = Offset(
                x = margin + Random.nextFloat() * safeWidth,
                y = topMargin + Random.nextFloat() * safeHeight
            )
            if (distance(candidate, player.position) > 150f) return candidate
        }
        return Offset(
            x = margin + Random.nextFloat() * safeWidth,
            y = topMargin + Random.nextFloat() * safeHeight
        )
    }

    /**
     * Reserves the top 24 % of the screen, at most 520 px, for the HUD. A 2000 px screen reserves
     * 480 px, and a 2400 px screen reaches the 520 cap.
     */
    private fun gameplayTopMargin(margin: Float): Float {
        return max(margin, (screenHeight * 0.24f).coerceAtMost(520f))
    }

    /**
     * A uniform angle in [0, 2π) gives a unit-length direction vector.
     */
    private fun randomDirection(): Offset {
        val angle = Random.nextFloat() * PI.toFloat() * 2f
        return Offset(cos(angle), sin(angle))
    }

    private fun distance(a: Offset, b: Offset): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return sqrt(dx * dx + dy * dy)
    }

    private fun powerLabel(type: PowerUpType): String = when (type) {
        PowerUpType.FLASHLIGHT -> "Linterna"
        PowerUpType.GENERATOR -> "Planta"
        PowerUpType.MOTOR -> "Motor"
        PowerUpType.SHIELD -> "Escudo"
    }

    /**
     * Each ROUND_TIME level adds one fixed step of time to every round of the next game.
     */
    private fun roundDurationFromUpgrades(): Long {
        val bonus = upgradeLevel(UpgradeType.ROUND_TIME) * GameConstants.ROUND_TIME_UPGRADE_STEP_MS
        return GameConstants.ROUND_DURATION_MS + bonus
    }

    /**
     * Each START_SPEED level adds 0.08 to the player's normal speed multiplier.
     */
    private val baseSpeedMultiplier: Float
        get() = GameConstants.PLAYER_SPEED_NORMAL + upgradeLevel(UpgradeType.START_SPEED) * 0.08f

    /**
     * The motor multiplies the upgraded base speed. MOTOR_DURATION levels also add 0.04 each to
     * that factor, as well as extending the duration.
     */
    private val motorSpeedMultiplier: Float
        get() = baseSpeedMultiplier * (GameConstants.PLAYER_SPEED_FAST + upgradeLevel(UpgradeType.MOTOR_DURATION) * 0.04f)

    private val flashlightDurationMs: Long
        get() = GameConstants.POWER_UP_DURATION_MS + upgradeLevel(UpgradeType.FLASHLIGHT_DURATION) * GameConstants.POWER_UP_DURATION_STEP_MS

    private val motorDurationMs: Long
        get() = GameConstants.POWER_UP_DURATION_MS + upgradeLevel(UpgradeType.MOTOR_DURATION) * GameConstants.POWER_UP_DURATION_STEP_MS

    /**
     * The generator has no upgrade, so its duration is fixed.
     */
    private val generatorDurationMs: Long
        get() = GameConstants.POWER_UP_DURATION_MS

    private fun canClaimDailyReward(): Boolean = playerPrefs.getLastDailyRewardDay() != todayKey()

    /**
     * Formats the device's current date in its default time zone as a fixed-pattern string.
     * Locale.US keeps the digits the same on every device, so equal strings mean the same calendar
     * day.
     */
    private fun todayKey(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
