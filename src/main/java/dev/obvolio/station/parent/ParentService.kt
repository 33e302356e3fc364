/*
 * Runs parent-side watching as a foreground service. onCreate takes the shared controller from the
 * application, creates the notification channels, promotes the service to foreground with a quiet
 * ongoing notification, and then starts two collectors. One collector turns alert events into
 * posting or cancelling the alert notification. The other posts station battery warnings. Both
 * collectors skip posting while the controller reports the activity as visible. postedAlert and
 * postedBattery are changed only inside these collectors, and those run on the main dispatcher.
 * Callers start and stop the service through the companion helpers.
 */
package dev.obvolio.station.parent

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import dev.obvolio.station.Locales
import dev.obvolio.station.R
import dev.obvolio.station.StationApp
import dev.obvolio.station.debug.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground-сервис наблюдения.
 *
 * Показывает тихое уведомление «наблюдаю», а пока активити не на экране —
 * уведомления о тревоге и о низком заряде станции. Рисуем их отсюда, а не из
 * контроллера.
 */
class ParentService : Service() {

    /**
     * Both collectors live in this scope. onDestroy cancels them together. Main.immediate keeps
     * every change to the flag fields on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var controller: ParentController

    /** Показано ли сейчас уведомление о тревоге. */
    private var postedAlert: Boolean = false

    /**
     * % последнего предупреждения о низком заряде; на том же проценте
     * второй раз не шлём.
     */
    private var postedBattery: Int? = null

    override fun onCreate() {
        super.onCreate()
        controller = (application as StationApp).parentController
        // Channels are created before startForeground, so CHANNEL_SERVICE already exists when the
        // watching notification is posted.
        createChannels()
        // Отказ startForeground только логируем, сервис продолжает работу.
        try {
            // From API 30 the service declares the media-playback foreground type. Older versions
            // use the overload without a type.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(
                    NOTIF_ID, watchingNotification(),
                    android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
                )
            } else {
                startForeground(NOTIF_ID, watchingNotification())
            }
        } catch (t: Throwable) {
            DebugLog.e("parent-service", "startForeground отклонён", t)
        }
        observe()
        DebugLog.i("parent-service", "запущен")
    }

    private fun observe() {
        scope.launch {
            // A false event cancels the alert only if this service posted it. A true event while
            // the activity is visible posts nothing and leaves postedAlert unchanged. A true event
            // otherwise notifies under ALERT_NOTIF_ID, so repeated true events replace the same
            // notification.
            controller.alertEvents.collect { active ->
                when {
                    !active -> {
                        if (postedAlert) {
                            getSystemService(NotificationManager::class.java)
                                .cancel(ALERT_NOTIF_ID)
                        }
                        postedAlert = false
                    }
                    // An alert posted earlier stays shown when the activity later becomes visible,
                    // until a false event arrives.
                    controller.activityVisible -> {
                        // Активити на экране — уведомление не нужно.
                    }
                    else -> {
                        postedAlert = true
                        getSystemService(NotificationManager::class.java)
                            .notify(ALERT_NOTIF_ID, alertNotification())
                    }
                }
            }
        }
        scope.launch {
            controller.batteryWarnings.collect { warning ->
                if (controller.activityVisible) return@collect
                // For warnings at 15, 15 and 10, notifications go out for 15 and then 10. Skipped
                // warnings do not update postedBattery, so the same percent can still post later.
                // Because postedBattery is never cleared, a return to 15 after 10 posts again.
                if (postedBattery == warning.percent) return@collect
                postedBattery = warning.percent
                getSystemService(NotificationManager::class.java)
                    .notify(BATTERY_NOTIF_ID, batteryNotification(warning))
            }
        }
    }

    override fun onDestroy() {
        DebugLog.i("parent-service", "остановлен")
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    private fun watchingNotification(): Notification {
        val ctx = Locales.wrap(this)
        return Notification
            .Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(ctx.getString(R.string.notif_title))
            .setContentText(ctx.getString(R.string.parent_watching_notification))
            .setContentIntent(activityIntent())
            .setOngoing(true)
            .build()
    }

    /**
     * The snooze broadcast goes to SnoozeReceiver with request code 0. From API 29 the
     * notification also carries activityIntent as a full-screen intent.
     */
    internal fun alertNotification(): Notification {
        val ctx = Locales.wrap(this)
        val snooze = PendingIntent.getBroadcast(
            this, 0, Intent(this, SnoozeReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = Notification
            .Builder(this, alertChannel())
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(ctx.getString(R.string.parent_notification_title))
            .setContentText(ctx.getString(R.string.parent_notification_text))
            .setContentIntent(activityIntent())
            .setAutoCancel(true)
            .addAction(
                0,
                ctx.getString(R.string.notif_action_snooze),
                snooze,
            )
        if (Build.VERSION.SDK_INT >= 29) {
            builder.setFullScreenIntent(activityIntent(), true)
        }
        return builder.build()
    }

    /**
     * Канал для тревоги: в тихие часы — беззвучный.
     *
     * Звук [NotificationChannel] после создания не поменять, поэтому каналов два.
     */
    private fun alertChannel(): String {
        // Quiet hours are checked each time an alert is built, so each notify picks its channel
        // anew.
        return if (ParentSettings.isQuietNow(this)) CHANNEL_ALERTS_QUIET else CHANNEL_ALERTS
    }

    /** Уведомление о низком заряде станции. */
    internal fun batteryNotification(warning: BatteryWarning): Notification {
        val ctx = Locales.wrap(this)
        val text = if (warning.critical) {
            ctx.getString(R.string.parent_battery_critical, warning.percent)
        } else {
            ctx.getString(R.string.parent_battery_low, warning.percent)
        }
        // Battery notifications always use CHANNEL_ALERTS, whether or not quiet hours are active.
        return Notification.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(ctx.getString(R.string.notif_title))
            .setContentText(text)
            .setContentIntent(activityIntent())
            .setAutoCancel(true)
            .build()
    }

    /**
     * Every notification builds this with the same request code and intent. They therefore share
     * one PendingIntent, which FLAG_UPDATE_CURRENT refreshes.
     */
    private fun activityIntent(): PendingIntent =
        PendingIntent.getActivity(
            this, 0, Intent(this, ParentActivity::class.java).setAction(Intent.ACTION_MAIN),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun createChannels() {
        // Channel names come from getString on the service itself, not from Locales.wrap. Calling
        // this again for an existing channel id does not change its importance.
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE,
                getString(R.string.parent_watching_notification),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                getString(R.string.parent_notification_channel),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
        // Как канал тревог, но без звука и без вибрации.
        val quiet = NotificationChannel(
            CHANNEL_ALERTS_QUIET,
            getString(R.string.settings_quiet_hint),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            // Sound and vibration must be set before createNotificationChannel, because the
            // channel fixes them once created.
            setSound(null, null)
            enableVibration(false)
        }
        nm.createNotificationChannel(quiet)
    }

    companion object {
        private const val CHANNEL_SERVICE = "parent-watching"
        private const val CHANNEL_ALERTS = "parent-alerts"
        private const val CHANNEL_ALERTS_QUIET = "parent-alerts-quiet"
        private const val NOTIF_ID = 2
        const val ALERT_NOTIF_ID = 3

        /** Отдельный id — иначе предупреждение о заряде заменило бы тревогу. */
        private const val BATTERY_NOTIF_ID = 4

        fun start(context: Context) {
            val intent = Intent(context, ParentService::class.java)
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26 startForegroundService requires the service to call startForeground
                // promptly, which onCreate does.
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        /** @return был ли сервис запущен */
        fun stop(context: Context): Boolean =
            context.stopService(Intent(context, ParentService::class.java))
    }
}
