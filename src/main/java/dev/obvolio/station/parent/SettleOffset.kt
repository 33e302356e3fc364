package dev.obvolio.station.parent

import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import org.webrtc.SurfaceViewRenderer

/**
 * Springs the pan offset from its current value and velocity to ([targetX], [targetY]),
 * writing each frame back into [zoom] and re-applying it to the renderer.
 */
internal suspend fun settleOffset(
    zoom: VideoZoomState,
    targetX: Float,
    targetY: Float,
    rendererReady: MutableState<SurfaceViewRenderer?>,
    boxSize: MutableState<IntSize>,
) {
    // Starts from the current offset and velocity so a fling carries into the spring; suspends
    // until the spring settles or the coroutine is cancelled.
    animate(
        typeConverter = Offset.VectorConverter,
        initialValue = Offset(zoom.offsetX, zoom.offsetY),
        targetValue = Offset(targetX, targetY),
        initialVelocity = Offset(zoom.velocityX, zoom.velocityY),
        animationSpec = spring(dampingRatio = 0.75f, stiffness = 1500f),
    ) { value, _ ->
        zoom.offsetX = value.x
        zoom.offsetY = value.y
        // Re-applied every frame so the renderer follows the spring.
        applyZoom(zoom, rendererReady, boxSize)
    }
}
