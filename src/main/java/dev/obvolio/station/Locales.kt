package dev.obvolio.station

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** Язык приложения: "" — как в системе, "ru" или "en". */
object Locales {
    private const val PREFS = "obvolio-locale"
    private const val KEY = "lang"

    fun current(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    /** Сохраняет выбор; виден после пересоздания активити. */
    fun set(context: Context, lang: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, lang).apply()
    }

    /** Контекст с выбранным языком (для attachBaseContext и уведомлений). */
    fun wrap(context: Context): Context {
        val lang = current(context)
        if (lang.isEmpty()) return context
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(lang))
        return context.createConfigurationContext(config)
    }
}
