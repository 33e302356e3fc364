package dev.obvolio.station.webrtc

/**
 * Поворот кадра с шагом 90°; [degrees] — угол в градусах.
 */
enum class OrientationQuadrant(val degrees: Int) {
    /** 0° компенсации. */
    UPRIGHT_0(0),

    /** 90° компенсации. */
    LEFT_90(90),

    /** 180° компенсации. */
    UPSIDE_DOWN_180(180),

    /** 270° компенсации. */
    RIGHT_270(270),
}
