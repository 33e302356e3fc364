package dev.obvolio.station.parent

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.webrtc.SurfaceViewRenderer

/** Наибольшее увеличение видео; жест может ненадолго выйти за него, settle вернёт. */
internal const val MAX_ZOOM = 4f

/** Сдвиг, при котором увеличенное в [scale] раз видео ещё закрывает свою рамку. */
private fun maxOffset(size: Int, scale: Float) = size * (scale - 1f).coerceAtLeast(0f) / 2f

/**
 * Держит увеличенное видео в пределах его рамки и применяет масштаб и сдвиг к рендеру.
 */
internal fun applyZoom(
    zoom: VideoZoomState,
    rendererReady: MutableState<SurfaceViewRenderer?>,
    boxSize: MutableState<IntSize>,
) {
    val renderer = rendererReady.value ?: return
    val maxX = maxOffset(boxSize.value.width, zoom.scale)
    val maxY = maxOffset(boxSize.value.height, zoom.scale)
    zoom.offsetX = zoom.offsetX.coerceIn(-maxX, maxX)
    zoom.offsetY = zoom.offsetY.coerceIn(-maxY, maxY)
    renderer.scaleX = zoom.scale
    renderer.scaleY = zoom.scale
    renderer.translationX = zoom.offsetX
    renderer.translationY = zoom.offsetY
}

/**
 * Пальцы отпущены: масштаб пружиной возвращается в 1..[MAX_ZOOM], сдвиг — в рамку этого
 * масштаба; по окончании итог пишется в [scale] и [offset].
 */
internal fun settle(
    zoom: VideoZoomState,
    coroutineScope: CoroutineScope,
    boxSize: MutableState<IntSize>,
    rendererReady: MutableState<SurfaceViewRenderer?>,
    scale: MutableState<Float>,
    offset: MutableState<Offset>,
) {
    val targetScale = zoom.scale.coerceIn(1f, MAX_ZOOM)
    val maxX = maxOffset(boxSize.value.width, targetScale)
    val maxY = maxOffset(boxSize.value.height, targetScale)
    zoom.releaseJob = coroutineScope.launch {
        val scaling = launch { ZoomSettleAnimation(zoom, targetScale, rendererReady, boxSize).settleZoom() }
        settleOffset(zoom, zoom.offsetX.coerceIn(-maxX, maxX), zoom.offsetY.coerceIn(-maxY, maxY), rendererReady, boxSize)
        scaling.join()
        scale.value = zoom.scale
        offset.value = Offset(zoom.offsetX, zoom.offsetY)
    }
}
