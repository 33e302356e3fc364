package dev.obvolio.station.webrtc

import dev.obvolio.station.debug.DebugLog

/**
 * Предустановки качества видео: разрешение + fps + битрейт.
 * По умолчанию MEDIUM; к нему же выбор сбрасывается при старте каждой сессии.
 */
enum class VideoQuality(
    val width: Int,
    val height: Int,
    val fps: Int,
    val videoBps: Int,
) {
    HIGH(1920, 1080, 30, 4_000_000),
    MEDIUM(1280, 720, 30, 2_500_000),
    /**
     * LOW is 4:3, while HIGH and MEDIUM are 16:9.
     */
    LOW(640, 480, 30, 800_000);

    companion object {
        // Дефолт сессии — MEDIUM.
        @Volatile
        private var selected: VideoQuality = MEDIUM

        fun current(): VideoQuality = selected

        /** Сброс к дефолту на старте каждой сессии стриминга. */
        fun startSession() {
            selected = MEDIUM
        }

        /**
         * Volatile with no lock, so the last write wins. The choice lasts only until the next
         * startSession() resets it to MEDIUM.
         */
        fun set(value: VideoQuality) {
            selected = value
            DebugLog.i("webrtc", "качество видео: $value")
        }
    }
}
