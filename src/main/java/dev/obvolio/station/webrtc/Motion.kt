package dev.obvolio.station.webrtc

import android.content.Context

import dev.obvolio.station.debug.DebugLog

/**
 * Настройка оповещений о движении: три уровня чувствительности. По умолчанию — обычный.
 */
object Motion {
    /**
     * Shares the "station" preferences file with NightVision, so keys in both objects must stay
     * distinct.
     */
    private const val PREFS = "station"
    private const val KEY = "motion_alert"
    private const val LEVEL_KEY = "motion_level"

    enum class Level { OFF, NORMAL, SENSITIVE }
    /** Уровень по умолчанию. */
    val DEFAULT_LEVEL = Level.NORMAL

    fun level(context: Context): Level {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored level wins over the boolean under KEY; that flag maps only to OFF or NORMAL,
        // never SENSITIVE, and defaults to true.
        val stored = prefs.getString(LEVEL_KEY, null)
        if (stored != null) {
            // неизвестное имя уровня — берём уровень по умолчанию
            return runCatching { Level.valueOf(stored) }.getOrDefault(DEFAULT_LEVEL)
        }
        // уровень не сохранён — решаем по булеву флагу KEY
        return if (prefs.getBoolean(KEY, DEFAULT_LEVEL != Level.OFF)) Level.NORMAL else Level.OFF
    }

    fun setLevel(context: Context, level: Level) {
        // Only the level key is written; the boolean under KEY stays as is and is no longer read.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(LEVEL_KEY, level.name).apply()
        DebugLog.i("motion", "оповещения о движении: уровень ${level.name}")
    }

    /** Пороги детектора для уровня: чувствительный снижает порог ячейки и долю движения. */
    fun thresholds(level: Level): MotionDetector.Thresholds = when (level) {
        // OFF also gets the default thresholds; this function does not turn detection off.
        Level.SENSITIVE -> MotionDetector.Thresholds(cellDelta = 8, motionShare = 0.012)
        else -> MotionDetector.Thresholds()
    }
}
