/*
 * Springs the zoom scale from its current value to a target, starting from the gesture's scale
 * velocity, and reapplies the zoom to the renderer on each animation frame.
 */
package dev.obvolio.station.parent

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize
import org.webrtc.SurfaceViewRenderer

internal class ZoomSettleAnimation(
    private val zoom: VideoZoomState,
    private val targetScale: Float,
    private val rendererReady: MutableState<SurfaceViewRenderer?>,
    private val boxSize: MutableState<IntSize>,
) {
    suspend fun settleZoom() {
        // The spring is critically damped with medium stiffness. The call suspends until the
        // animation ends or its coroutine is cancelled.
        animate(zoom.scale, targetScale, initialVelocity = zoom.velocityScale, animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)) { value, _ -> zoom.scale = value; applyZoom(zoom, rendererReady, boxSize) }
    }
}
