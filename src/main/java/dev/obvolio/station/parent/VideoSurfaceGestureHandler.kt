/*
 * Runs once per pointer gesture on the video surface. On first touch it cancels the zoom's pending
 * release job and clears its velocities and timestamp. It then waits until no pointer is pressed
 * and calls settle with the shared zoom, size, renderer, scale and offset state.
 */
package dev.obvolio.station.parent

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import org.webrtc.SurfaceViewRenderer

internal class VideoSurfaceGestureHandler(
    private val zoom: VideoZoomState,
    private val coroutineScope: CoroutineScope,
    private val boxSize: MutableState<IntSize>,
    private val rendererReady: MutableState<SurfaceViewRenderer?>,
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Reacting to downs that are already consumed starts the reset even when another
            // handler took the touch.
            awaitFirstDown(requireUnconsumed = false)
            zoom.releaseJob?.cancel(); zoom.velocityScale = 0f; zoom.velocityX = 0f; zoom.velocityY = 0f; zoom.lastTime = 0L
            // The finally block also runs settle when the gesture coroutine is cancelled
            // mid-touch, so the zoom is still settled.
            try { while (awaitPointerEvent().changes.any { it.pressed }) { } } finally { settle(zoom, coroutineScope, boxSize, rendererReady, scale, offset) }
        }
    }
}
