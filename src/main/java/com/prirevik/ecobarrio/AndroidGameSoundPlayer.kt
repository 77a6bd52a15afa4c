/*
 * Plays each GameSound as a short built-in tone on the music stream through a single ToneGenerator
 * made with the player. If the generator could not be made, play does nothing. Tone errors are
 * swallowed, and release frees the generator.
 */
package com.prirevik.ecobarrio

import android.media.AudioManager
import android.media.ToneGenerator

class AndroidGameSoundPlayer : GameSoundPlayer {
    /**
     * Volume 60 is on ToneGenerator's 0–100 scale. A failed construction leaves null instead of
     * throwing.
     */
    private val toneGenerator = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, 60)
    } catch (e: Throwable) {
        null
    }

    override fun play(sound: GameSound) {
        val player = toneGenerator ?: return
        val tone = when (sound) {
            GameSound.COLLECT -> ToneGenerator.TONE_PROP_BEEP
            GameSound.DAMAGE -> ToneGenerator.TONE_SUP_ERROR
            GameSound.POWER -> ToneGenerator.TONE_PROP_ACK
            GameSound.ROUND_COMPLETE -> ToneGenerator.TONE_PROP_PROMPT
            GameSound.GAME_OVER -> ToneGenerator.TONE_PROP_NACK
        }
        // Lengths are in milliseconds, from 55 for COLLECT up to 360 for GAME_OVER.
        val durationMs = when (sound) {
            GameSound.COLLECT -> 55
            GameSound.DAMAGE -> 180
            GameSound.POWER -> 120
            GameSound.ROUND_COMPLETE -> 220
            GameSound.GAME_OVER -> 360
        }

        try {
            player.startTone(tone, durationMs)
        } catch (e: Throwable) {
            // Sound must never interrupt the game if the device rejects a tone.
        }
    }

    override fun release() {
        try {
            toneGenerator?.release()
        } catch (e: Throwable) {
            // Release should be best-effort only.
        }
    }
}
