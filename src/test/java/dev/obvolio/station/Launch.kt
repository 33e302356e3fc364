package dev.obvolio.station

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.obvolio.station.debug.DebugLog
import dev.obvolio.station.parent.ParentActivity
import dev.obvolio.station.parent.Roles
import dev.obvolio.station.ui.StationActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer

/**
 * Starts the app on this machine the way a device launcher would: the host's part only. Its name
 * matches none of surefire's test patterns, so `mvn test` leaves it out. Run:
 *
 *     mvn test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false -Dobvolio.role=station -Dobvolio.runSeconds=60
 *
 * `obvolio.role` (station or parent) answers the first-start question; without it the question
 * shows. With `obvolio.camera.image` set, the parent screen's scanner is opened as a tap would. The main looper runs in real time, target/screen.png gets the top activity every few
 * seconds, and the app's DebugLog lines are printed as they come.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Launch {
    private val app: StationApp = ApplicationProvider.getApplicationContext()
    private val running = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableListOf<ServiceController<out Service>>()

    @Test
    fun run() {
        System.getProperty("obvolio.role")?.takeIf { it == Roles.STATION || it == Roles.PARENT }?.let {
            Roles.save(app, it)
            Roles.markOnboardingDone(app, it)
        }
        // Frames come only as the looper's clock moves, 60 a second: the live badge's endless
        // pulse would otherwise keep the clock racing ahead within one idle call.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // The permission dialog has no user here: grant as if accepted.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        start(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StationActivity::class.java))
        val seconds = System.getProperty("obvolio.runSeconds")?.toLongOrNull() ?: 30
        val end = System.currentTimeMillis() + seconds * 1000
        var nextShot = 0L
        var lastLine: String? = null
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
            // Activities and services the app started or stopped, handled as the system would.
            shadowOf(app).nextStartedActivity?.let(::start)
            shadowOf(app).nextStartedService?.let(::startService)
            shadowOf(app).nextStoppedService?.let { stopped ->
                services.filter { it.get().javaClass.name == stopped.component?.className }.forEach {
                    it.destroy()
                    services.remove(it)
                }
            }
            running.filter { it.get().isFinishing }.forEach {
                it.pause().stop().destroy()
                running.remove(it)
            }
            val lines = DebugLog.lines()
            lines.drop(lastLine?.let { lines.lastIndexOf(it) + 1 } ?: 0).forEach(::println)
            lastLine = lines.lastOrNull()
            if (System.currentTimeMillis() >= nextShot) {
                running.lastOrNull()?.let { screenshot(it.get()) }
                nextShot = System.currentTimeMillis() + 3000
            }
        }
    }

    private fun start(intent: Intent) {
        val name = intent.component?.className
        if (name == null || !name.startsWith(BuildConfig.APPLICATION_ID)) {
            println("launch: no app here for $intent")
            return
        }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup()
        running += activity
        // With a picture in front of the camera, the person at the phone taps "Scan QR code".
        if (System.getProperty("obvolio.camera.image") != null) (activity.get() as? ParentActivity)?.openScanner()
    }

    private fun startService(intent: Intent) {
        val name = intent.component?.className ?: return
        val controller = services.find { it.get().javaClass.name == name }
            ?: @Suppress("UNCHECKED_CAST")
            Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { services += it }
        controller.startCommand(0, 1)
    }

    private fun screenshot(activity: Activity) {
        val view = activity.window.decorView
        if (view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
