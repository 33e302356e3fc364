package dev.obvolio.station.webrtc

import kotlin.jvm.JvmStatic

/**
 * Формула угла потока: финальная ориентация = `(incomingRotation ± угол квадранта тела)`,
 * нормализованная в 0..359. Чисто-арифметическая — тестируема на JVM.
 */
object StreamRotation {

    @JvmStatic
    fun final(incomingRotation: Int, quadrant: OrientationQuadrant, opposite: Boolean = false): Int {
        val a = quadrant.degrees
        // При opposite угол тела берётся с обратным знаком → −a (т.е. 360−a).
        val body = if (opposite) (360 - a) % 360 else a
        // The double modulo also maps a negative input into range. Example: -90 with body 0 gives
        // 270.
        return (((incomingRotation + body) % 360) + 360) % 360
    }
}
