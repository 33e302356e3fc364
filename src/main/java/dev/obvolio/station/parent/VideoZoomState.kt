/*
 * Mutable zoom state: scale starts at 1, offsets and velocities start at 0, plus an optional
 * coroutine job.
 */
package dev.obvolio.station.parent

import kotlinx.coroutines.Job

internal class VideoZoomState {
    var scale = 1f; var offsetX = 0f; var offsetY = 0f
    var velocityX = 0f; var velocityY = 0f; var velocityScale = 0f
    var lastTime = 0L
    var releaseJob: Job? = null
}
