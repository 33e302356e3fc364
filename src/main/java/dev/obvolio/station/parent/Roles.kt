/*
 * Keeps the device role and an onboarding flag in a private preferences file that is separate from
 * the parent settings. current returns null until save is called and again after clear.
 */
package dev.obvolio.station.parent

import android.content.Context

/** Роль устройства: станция или приёмник. */
object Roles {
    private const val PREFS = "obvolio-role"
    private const val KEY = "role"
    private const val KEY_ONBOARDING = "onboarding3_done"

    const val STATION = "station"
    const val PARENT = "parent"

    fun current(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)

    fun save(context: Context, role: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, role).apply()
    }

    /**
     * Only the role key is removed, so the onboarding flag survives a role change.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    /** Флаг онбординга общий для всех ролей; [role] не влияет на ключ. */
    fun onboardingDone(context: Context, role: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ONBOARDING, false)

    fun markOnboardingDone(context: Context, role: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ONBOARDING, true).apply()
    }
}
