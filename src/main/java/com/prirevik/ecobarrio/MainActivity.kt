/*
 * Sets up the single activity that hosts the game. Player prefs are built once per activity
 * creation, then the themed composition remembers one sound player and one game state that
 * receives both prefs and sound player. The sound player is released when the composition leaves.
 * A lifecycle observer forwards pause and resume events to the game state.
 */
package com.prirevik.ecobarrio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.prirevik.ecobarrio.ui.theme.EcoBarrioApagonInfinitoTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        // Built before setContent so that recompositions reuse this one instance.
        val playerPrefs = PlayerPrefs(this)
        setContent {
            EcoBarrioApagonInfinitoTheme {
                // remember keeps a single player across recompositions, so the release below frees
                // the same object.
                val soundPlayer = remember { AndroidGameSoundPlayer() }
                // The Unit key runs this effect once, so release happens only on dispose.
                DisposableEffect(Unit) {
                    onDispose { soundPlayer.release() }
                }
                // Remembered so the game state survives recompositions and keeps using this sound
                // player.
                val gameState = remember { GameState(playerPrefs, soundPlayer) }
                val lifecycleOwner = LocalLifecycleOwner.current

                // Pause and resume the game together with the app's lifecycle.
                DisposableEffect(lifecycleOwner, gameState) {
                    val observer = LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_PAUSE -> gameState.onAppBackgrounded()
                            Lifecycle.Event.ON_RESUME -> gameState.onAppForegrounded()
                            else -> Unit
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    // Removing the observer stops later events from reaching a disposed game
                    // state.
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }

                MainGameScreen(gameState = gameState)
            }
        }
    }
}
