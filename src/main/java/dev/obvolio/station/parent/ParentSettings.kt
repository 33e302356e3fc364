/*
 * Stores the parent-side preferences in one private SharedPreferences file: alert vibration, a
 * quiet-hours window, a snooze deadline and a stop counter that drives review prompts. Getters
 * return defaults when a key is absent, and setters write asynchronously through apply().
 * isQuietNow reads the enabled flag and the two "HH:MM" strings, turns them into minutes with
 * parseHhMm, and passes them to isQuietTime with the current local minute of the day.
 * shouldAskForReview both increments the stored counter and answers, so each call counts as one
 * stop.
 */
package dev.obvolio.station.parent

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

/** Local settings of the parent shell. */
object ParentSettings {
    private const val PREFS = "obvolio-parent"

    /**
     * Every accessor goes through this one file, so all keys below must stay distinct.
     */
    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private const val KEY_QUIET_ENABLED = "quiet_enabled"
    private const val KEY_QUIET_FROM = "quiet_from"
    private const val KEY_QUIET_TO = "quiet_to"
    private const val KEY_SNOOZE_UNTIL = "snooze_until"
    private const val KEY_STOP_COUNT = "stop_station_count"
    private const val KEY_REVIEW_GIVEN = "review_given"

    // AlertVibration
    private const val KEY_VIBRATION = "alert_vibration"

    /**
     * Vibration is on until it is explicitly turned off.
     */
    fun alertVibration(context: Context): Boolean =
        prefs(context).getBoolean(KEY_VIBRATION, true)

    fun setAlertVibration(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_VIBRATION, on).apply()

    fun quietEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_QUIET_ENABLED, false)

    fun setQuietEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean(KEY_QUIET_ENABLED, on).apply()

    /**
     * An absent key already yields DEFAULT_FROM; the elvis only keeps the return type non-null.
     */
    fun quietFrom(context: Context): String =
        prefs(context).getString(KEY_QUIET_FROM, DEFAULT_FROM) ?: DEFAULT_FROM

    fun setQuietFrom(context: Context, value: String) =
        prefs(context).edit().putString(KEY_QUIET_FROM, value).apply()

    fun quietTo(context: Context): String =
        prefs(context).getString(KEY_QUIET_TO, DEFAULT_TO) ?: DEFAULT_TO

    fun setQuietTo(context: Context, value: String) =
        prefs(context).edit().putString(KEY_QUIET_TO, value).apply()

    /** Epoch ms до которого отложены alert-уведомления; 0 = не отложены. */
    fun snoozeUntil(context: Context): Long = prefs(context).getLong(KEY_SNOOZE_UNTIL, 0L)

    fun setSnoozeUntil(context: Context, epochMs: Long) =
        prefs(context).edit().putLong(KEY_SNOOZE_UNTIL, epochMs).apply()

    /**
     * Сколько раз пользователь останавливал станцию; каждый 10-й раз — предлагаем
     * оставить отзыв.
     */
    fun shouldAskForReview(context: Context): Boolean {
        // Once markReviewGiven has run, this returns false without touching the counter.
        if (reviewGiven(context)) return false
        val p = prefs(context)
        // Example: a stored 9 becomes 10, and 10 % 10 == 0 returns true; the calls that store 11
        // through 19 return false.
        val n = p.getLong(KEY_STOP_COUNT, 0L) + 1
        p.edit().putLong(KEY_STOP_COUNT, n).apply()
        return n % RATE_EVERY_N_STOPS == 0L
    }

    /** Запомнить, что отзыв пользователь уже поставил/согласился, — больше не просим. */
    fun markReviewGiven(context: Context) =
        prefs(context).edit().putBoolean(KEY_REVIEW_GIVEN, true).apply()

    fun reviewGiven(context: Context): Boolean = prefs(context).getBoolean(KEY_REVIEW_GIVEN, false)

    /** Разобрать "HH:MM" в минуты от полуночи; при ошибке — fallback. */
    fun parseHhMm(value: String, fallbackMinutes: Int): Int {
        // Example: " 22:30 " gives 1350, and "7:5" gives 425 because leading zeros are not
        // required; "24:00", "12" and "a:b" return the fallback.
        val parts = value.trim().split(":")
        if (parts.size != 2) return fallbackMinutes
        val h = parts[0].toIntOrNull() ?: return fallbackMinutes
        val m = parts[1].toIntOrNull() ?: return fallbackMinutes
        if (h !in 0..23 || m !in 0..59) return fallbackMinutes
        return h * 60 + m
    }

    fun isQuietNow(context: Context): Boolean {
        if (!quietEnabled(context)) return false
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        return isQuietTime(
            parseHhMm(quietFrom(context), DEFAULT_FROM_MIN),
            parseHhMm(quietTo(context), DEFAULT_TO_MIN),
            nowMin,
        )
    }

    /** Попадает ли [nowMin] в "тихое" окно [fromMin)-[toMin) с учётом перехода через полночь. */
    fun isQuietTime(fromMin: Int, toMin: Int, nowMin: Int): Boolean = when {
        // Equal bounds mean an empty window. When fromMin > toMin the window wraps midnight: with
        // 1320 and 420, a nowMin of 1380 or 60 is quiet, but 420 is not, because the end is
        // exclusive.
        fromMin == toMin -> false
        // Same-day window: with 60 and 420, minutes 60 through 419 are quiet.
        fromMin < toMin -> nowMin in fromMin until toMin
        else -> nowMin >= fromMin || nowMin < toMin
    }

    private const val DEFAULT_FROM = "22:00"
    private const val DEFAULT_TO = "07:00"
    /**
     * Minute equivalents of DEFAULT_FROM and DEFAULT_TO, used when a stored string fails to parse;
     * keep them in step with those strings.
     */
    private const val DEFAULT_FROM_MIN = 22 * 60
    private const val DEFAULT_TO_MIN = 7 * 60
    private const val RATE_EVERY_N_STOPS = 10L
}
