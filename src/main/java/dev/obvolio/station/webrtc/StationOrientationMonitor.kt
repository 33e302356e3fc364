package dev.obvolio.station.webrtc

import android.content.Context
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.OrientationEventListener
import dev.obvolio.station.debug.DebugLog

/**
 * Отслеживает ориентацию тела станции: держит [OrientationEventListener], который через
 * [OrientationTracker] (гистерезис ~1.5с) обновляет стабильный квадрант, и производит
 * финальный угол каждого кадра `(incomingRotation + bodyQuadrantDegrees) % 360`. incomingRotation —
 * родной угол источника, квадрант — угол устройства из сенсора тела. [oppositeConvention] — флаг
 * инверсии знака угла тела.
 * Безопасен при недоступном датчике: остаётся в [OrientationQuadrant.UPRIGHT_0] (вертикально).
 */
class StationOrientationMonitor(private val context: Context) {

    /**
     * elapsedRealtime is monotonic, so wall-clock changes cannot stretch or shorten the 1500 ms
     * window.
     */
    private val tracker = OrientationTracker { SystemClock.elapsedRealtime() }

    /** Текущий стабильный квадрант (читается потоком кадров). */
    @Volatile private var quadrant = OrientationQuadrant.UPRIGHT_0

    /** true = угол тела берётся с обратным знаком. */
    @Volatile var oppositeConvention = false

    private var listener: OrientationEventListener? = null

    /** Включить мониторинг сенсора тела. Идемпотентно. */
    fun start() {
        if (listener != null) return
        val l = object : OrientationEventListener(context, SensorManager.SENSOR_DELAY_UI) {
                override fun onOrientationChanged(deg: Int) {
                    // The tracker is not volatile, so the frame thread reads only quadrant, which
                    // is copied here and only when the quadrant changes.
                    if (tracker.update(deg)) {
                        quadrant = tracker.state
                        DebugLog.i(LOG_TAG, "ориентация станции: ${quadrant.name}")
                    }
                }
            }
        // listener stays null here, so a later start() tries again and quadrant keeps its value.
        if (!l.canDetectOrientation()) {
            DebugLog.i(LOG_TAG, "датчик ориентации недоступен — поток остаётся вертикальным")
            return
        }
        l.enable()
        listener = l
    }

    /** Выключить мониторинг сенсора. */
    fun stop() {
        // The tracker and quadrant are kept. After a restart the first reading needs the full
        // stability wait instead of being adopted at once.
        listener?.disable()
        listener = null
    }

    /**
     * Финальная ориентация кадра. [incomingRotation] — родной угол источника;
     * добавляем угол тела и нормализуем в 0..359.
     */
    fun rotationFor(incomingRotation: Int): Int =
        StreamRotation.final(incomingRotation, quadrant, oppositeConvention)

    private companion object {
        const val LOG_TAG = "webrtc"
    }
}
