/*
 * Replays a recorded path of timestamped positions. updatePosition advances to the first point not
 * earlier than the given time, and hide parks the echo offscreen.
 */
package com.prirevik.ecobarrio

import androidx.compose.ui.geometry.Offset

class Echo(val path: List<PlayerPosition>) {
    private var playbackIndex = 0
    var currentPosition = Offset(-100f, -100f)

    fun updatePosition(currentTime: Long) {
        if (path.isEmpty()) return
        if (currentTime <= path.first().timestamp) {
            playbackIndex = 0
            currentPosition = path.first().offset
            return
        }

        // The index only moves forward unless the time falls at or before the first timestamp. For
        // example, with timestamps 0, 55, 110 at time 60, it stops at 110.
        while (playbackIndex < path.lastIndex && path[playbackIndex].timestamp < currentTime) {
            playbackIndex++
        }
        currentPosition = path[playbackIndex.coerceIn(0, path.lastIndex)].offset
    }

    fun hide() {
        playbackIndex = 0
        currentPosition = Offset(-100f, -100f)
    }
}
