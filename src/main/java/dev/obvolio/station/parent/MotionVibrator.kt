/*
 * Starts and stops a looping vibration on the default vibrator, picking the API by Android
 * version. Each call looks the vibrator up again, so nothing is kept between start and stop.
 */
package dev.obvolio.station.parent

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import dev.obvolio.station.debug.DebugLog

/**
 * Повторяющаяся вибрация: [start] запускает её, [stop] отменяет.
 */
object MotionVibrator {

    /** Без задержки: 300 мс вибрации, пауза 150 мс, ещё 300 мс; повторяется с начала. */
    private val PATTERN = longArrayOf(0, 300, 150, 300)

    fun start(context: Context) {
        val vibrator = vibrator(context)
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the whole pattern from its first element until cancel is
                // called.
                vibrator.vibrate(VibrationEffect.createWaveform(PATTERN, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(PATTERN, 0)
            }
        }.onFailure { DebugLog.w("parent", "вибрация не сработала", it) }
    }

    /**
     * Failures are ignored without logging; let {} turns the Result into Unit.
     */
    fun stop(context: Context) = runCatching { vibrator(context).cancel() }.let {}

    @Suppress("DEPRECATION")
    private fun vibrator(context: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                .defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
}
