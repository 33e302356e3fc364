/*
 * Foreground service that keeps the station running. onCreate creates the notification channel and
 * enters the foreground. It then starts the controller's server on a background thread, advertises
 * it over NSD and rewrites the notification to show the host and port. onDestroy withdraws the NSD
 * advertisement and stops the server on another thread. Both threads lock the shared
 * StationController, so a stop issued during startup waits until startup has finished.
 */
package dev.obvolio.station

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import dev.obvolio.station.debug.DebugLog
import kotlin.concurrent.thread

/**
 * Foreground-сервис трансляции: держит сервер станции и рекламу в NSD, пока станция включена.
 */
class StationService : Service() {

    private val nsd by lazy { NsdRegistrar(this) }
    /**
     * Read through the application each time; the controller is process-wide and outlives any one
     * instance of this service.
     */
    private val controller get() = (application as StationApp).stationController

    override fun onCreate() {
        super.onCreate()
        // Notification texts come from a context wrapped with the saved app language, not the
        // system one.
        val ctx = Locales.wrap(this)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        try {
            // From API 30 the camera and microphone foreground-service types are passed
            // explicitly; older versions use the call without types.
            if (Build.VERSION.SDK_INT >= 30) {
                startForeground(
                    NOTIF_ID, notification(ctx.getString(R.string.notif_streaming)),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
                )
            } else {
                startForeground(NOTIF_ID, notification(ctx.getString(R.string.notif_streaming)))
            }
        } catch (t: Throwable) {
            // A rejected startForeground is only logged, and server startup still goes ahead.
            DebugLog.e("station-service", "startForeground отклонён", t)
        }
        // Ключи и сертификат тяжёлые, сервер поднимаем не на главном потоке.
        val controller = controller
        thread(name = "station-start") {
            synchronized(controller) {
                // If the server fails to start, the thread returns before NSD registration, so a
                // station without a server is never advertised.
                runCatching { controller.startServer() }
                    .onFailure { DebugLog.e("station-service", "сервер не запустился", it); return@thread }
                nsd.register(controller.stationName, controller.serverPort)
                // The notification is updated only when pairing info is available, for example
                // when a LAN address was found.
                controller.pairingInfo()?.let {
                    getSystemService(NotificationManager::class.java).notify(
                        NOTIF_ID, notification(ctx.getString(R.string.notif_streaming_at, "${it.host}:${it.port}")),
                    )
                }
            }
        }
        DebugLog.i("station-service", "запущен")
    }

    override fun onDestroy() {
        nsd.unregister()
        val controller = controller
        // Stopping the server can block, so it runs off the main thread under the same lock as
        // startup.
        thread(name = "station-stop") { synchronized(controller) { controller.stopServer() } }
        DebugLog.i("station-service", "остановлен")
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * NOT_STICKY: if the process is killed, the system does not recreate the service by itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_NOT_STICKY

    private fun notification(text: String): Notification {
        val ctx = Locales.wrap(this)
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle(ctx.getString(R.string.notif_title))
            .setContentText(text)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL = "station"
        private const val NOTIF_ID = 1

        fun start(context: Context) {
            context.startForegroundService(Intent(context, StationService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, StationService::class.java))
        }
    }
}
