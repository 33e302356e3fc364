/*
 * Handles the snooze action from the alert notification. It stores a silence deadline, stops the
 * vibration and cancels the alert notification, all on every broadcast and in that order.
 */
package dev.obvolio.station.parent

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import dev.obvolio.station.debug.DebugLog

/** «Отложить» из уведомления о тревоге: тишина на [SNOOZE_MS], вибрацию и уведомление гасим. */
class SnoozeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ParentSettings.setSnoozeUntil(context, System.currentTimeMillis() + SNOOZE_MS)
        MotionVibrator.stop(context)
        context.getSystemService(NotificationManager::class.java).cancel(ParentService.ALERT_NOTIF_ID)
        DebugLog.i("parent", "тревоги отложены на ${SNOOZE_MS / 60_000} мин")
    }

    companion object {
        /**
         * 30 × 60,000 = 1,800,000 ms; the log message divides by 60,000 and prints 30.
         */
        const val SNOOZE_MS = 30 * 60_000L
    }
}
