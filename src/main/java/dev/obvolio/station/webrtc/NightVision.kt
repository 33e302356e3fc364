/*
 * Keeps the night-vision flag in the "station" shared preferences, reading false when unset and
 * logging each change.
 */
package dev.obvolio.station.webrtc

import android.content.Context

import dev.obvolio.station.debug.DebugLog

/**
 * Ночное видение: флаг включения хранится в настройках станции.
 */
object NightVision {
    private const val PREFS = "station"
    private const val KEY = "night_vision"

    fun enabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun set(context: Context, value: Boolean) {
        // apply() writes asynchronously, so the log line may run before the value reaches disk.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, value).apply()
        DebugLog.i("webrtc", "ночное видение: ${if (value) "вкл" else "выкл"}")
    }
}
