/*
 * Runs the parent screen, ParentActivity, under Robolectric against a real station on loopback,
 * one test per numbered job. Each test launches the activity where it needs to, then drives it
 * through the compose rule, text lookups and the shared parent controller. The await helper idles
 * the main looper and waits for compose to settle until a condition yields a value. Camera input
 * comes from an image file named by the obvolio.camera.image system property. That property, the
 * parent connection and the station server are all reset after each test.
 */
package dev.obvolio.station.parent

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.BatteryManager
import android.os.Looper
import android.os.VibratorManager
import android.provider.MediaStore
import android.util.Rational
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.obvolio.protocol.PairingInfo
import dev.obvolio.protocol.PairingPayload
import dev.obvolio.protocol.SignalCodec
import dev.obvolio.protocol.SignalMessage
import dev.obvolio.station.Locales
import dev.obvolio.station.R
import dev.obvolio.station.StationApp
import dev.obvolio.station.WebrtcBridge
import dev.obvolio.station.debug.DebugLog
import dev.obvolio.station.monetization.Monetization
import dev.obvolio.station.ui.StationActivity
import dev.obvolio.station.webrtc.WebRtcServer
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowToast
import org.webrtc.SurfaceViewRenderer

/** The parent jobs 15-27 through ParentActivity, against a real station on loopback. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ParentActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Supplies the image files for the fake camera input, and they are deleted after each test.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<StationApp>()
    private val station = app.stationController
    private val parent = app.parentController
    /**
     * Only set by launch, so a test that reads activity or screen must launch first.
     */
    private lateinit var screen: ActivityController<ParentActivity>
    private val activity get() = screen.get()
    /**
     * Read afresh on each use, so the pairing info tracks the station's current token and port.
     */
    private val info: PairingInfo get() = station.pairingInfo()!!

    @Before
    fun start() {
        station.startServer()
        // Camera permission is granted up front so the scanner and photo paths run without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stop() {
        // Clears the camera image so the next test does not inherit this test's picture.
        System.clearProperty("obvolio.camera.image")
        parent.disconnect()
        station.stopServer()
    }

    private fun launch() {
        screen = Robolectric.buildActivity(ParentActivity::class.java).setup()
    }

    /**
     * Runs the main looper (the parent's coroutines) and lets the rule's clock compose (AndroidView
     * factories included) until [done] holds.
     */
    private fun <T : Any> await(what: String, seconds: Int = 20, done: () -> T?): T {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            // waitForIdle lets compose run recompositions and AndroidView factories that the
            // looper step scheduled.
            compose.waitForIdle()
            done()?.let { return it }
            Thread.sleep(20)
        }
        // On timeout the error carries the label, the latest toast, a dump of the semantics tree
        // and the last 20 log lines. The dump is wrapped because there may be no root to print.
        val screen = runCatching { compose.onAllNodes(isRoot())[0].printToString() }.getOrElse { it.toString() }
        error("timed out: $what\ntoast=${ShadowToast.getTextOfLatestToast()}\n$screen\n" + DebugLog.lines().takeLast(20).joinToString("\n"))
    }

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)
    /**
     * Counts nodes whose text contains the given string, so partial labels match too.
     */
    private fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun awaitText(text: String) = await("text '$text'") { count(text).takeIf { it > 0 } }
    private fun awaitGone(text: String) = await("gone '$text'") { (count(text) == 0).takeIf { it } }
    private fun click(text: String) {
        // Waits for a node with exactly this text and then clicks the first such node.
        await("clickable '$text'") { compose.onAllNodesWithText(text).fetchSemanticsNodes().takeIf { it.isNotEmpty() } }
        compose.onAllNodesWithText(text)[0].performClick()
    }
    private fun awaitToast(text: String) = await("toast '$text'") { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }
    private fun awaitConnected() = await("connected") { parent.phase.value.takeIf { it == ParentPhase.Connected } }

    /** The screen up and live on the station; returns the video size. */
    private fun live(): Pair<Int, Int> {
        launch()
        parent.connect(info)
        awaitConnected()
        return await("video") { parent.videoSize.value }
    }

    private fun rtc() = station.webrtcBridge as WebRtcServer

    /**
     * Depth-first search of the view tree, returning the first SurfaceViewRenderer it finds.
     */
    private fun renderer(view: View = activity.window.decorView): SurfaceViewRenderer? = when (view) {
        is SurfaceViewRenderer -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { renderer(view.getChildAt(it)) }
        else -> null
    }

    private fun qrPicture(text: String): File {
        val img = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 640, 480); dispose() }
        // The 300x300 code sits at (170, 90) on a white 640x480 picture, which centres it:
        // (640-300)/2 = 170 and (480-300)/2 = 90. setRGB with 0 paints a module black.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        for (y in 0 until 300) for (x in 0 until 300) if (m[x, y]) img.setRGB(170 + x, 90 + y, 0)
        return tmp.newFile().also { ImageIO.write(img, "png", it) }
    }

    /**
     * Sent as sticky with a scale of 100, so the level reads directly as a percentage. For
     * example, 12 gives 12 %.
     */
    private fun battery(percent: Int) = app.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100),
    )

    @Test
    fun job15_scanningTheStationQrConnects() {
        // A valid QR code with a payload that is not a pairing code must give the not-found toast
        // and leave the scanner open.
        System.setProperty("obvolio.camera.image", qrPicture("not a pairing code").path)
        launch()
        click(s(R.string.parent_scan_qr))
        awaitToast(s(R.string.parent_qr_not_found))
        assertTrue(activity.scannerShown.value)
        System.setProperty("obvolio.camera.image", qrPicture(PairingPayload.encode(info)).path)
        click(s(R.string.parent_scan_capture))
        awaitConnected()
        awaitText(station.stationName)
        assertFalse(activity.scannerShown.value)
    }

    @Test
    fun job16_savedStationsNewestFirstAndStationsOnTheNetwork() {
        launch()
        for (host in listOf("localhost", "127.0.0.1")) {
            parent.connect(info.copy(host = host)); awaitConnected(); parent.disconnect()
        }
        awaitText(s(R.string.parent_saved_title))
        fun top(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("127.0.0.1") < top("localhost"))
        // Forget the older one.
        compose.onAllNodesWithText("\uD83D\uDDD1")[1].performClick()
        awaitText(s(R.string.parent_forget_confirm, station.stationName))
        click(s(R.string.parent_forget))
        awaitGone("localhost")
        assertEquals(listOf("127.0.0.1"), parent.savedStations.value.map { it.host })

        // NSD: a station not saved is listed apart and needs its QR code.
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // Plays the system's part: it takes the newest discovery listener, reports a found
        // service, waits for the resolve request and answers it with the given host and port.
        fun find(name: String, host: String, port: Int) {
            val discovery = await("discovery") { nsd.getDiscoveryListeners("_obvolio._tcp")?.lastOrNull() }
            val service = NsdServiceInfo().apply { serviceName = name; serviceType = "_obvolio._tcp" }
            discovery.onServiceFound(service)
            val resolver = await("resolve $name") { nsd.getResolveListeners(service)?.firstOrNull() }
            resolver.onServiceResolved(service.apply { this.host = InetAddress.getByName(host); this.port = port })
        }
        find("Nursery", "127.0.0.2", 9000)
        awaitText(s(R.string.parent_found_title))
        awaitText("127.0.0.2:9000")
        click("Nursery")
        await("scanner for a found station") { activity.scannerShown.value.takeIf { it } }
        // Closes the scanner by hand so the next part starts from the list.
        activity.scannerShown.value = false

        // The saved station seen under its name takes the found address: another port, a relay onto its own.
        val relay = java.net.ServerSocket(0)
        val relayed = java.util.concurrent.atomic.AtomicBoolean()
        kotlin.concurrent.thread(isDaemon = true) {
            while (true) relay.accept().let { a ->
                relayed.set(true)
                val b = java.net.Socket("127.0.0.1", station.serverPort)
                kotlin.concurrent.thread(isDaemon = true) { runCatching { a.inputStream.copyTo(b.outputStream) }; b.close() }
                kotlin.concurrent.thread(isDaemon = true) { runCatching { b.inputStream.copyTo(a.outputStream) }; a.close() }
            }
        }
        // The resolved service uses the saved station's name, so its saved entry is expected to
        // take the relay's address.
        find(station.stationName, "127.0.0.1", relay.localPort)
        awaitText("127.0.0.1:${relay.localPort}")
        click(station.stationName)
        awaitConnected()
        assertTrue(relayed.get())
        relay.close()
    }

    @Test
    fun job17_connectionPhasesShowTheirScreens() {
        launch()
        // The socket is bound but never accepts or answers, so the handshake stalls and the phase
        // stays on connecting until cancel.
        java.net.ServerSocket(0).use { silent ->
            // TCP is taken but TLS never answered: connecting until the user cancels.
            parent.connect(info.copy(port = silent.localPort))
            awaitText(s(R.string.parent_connecting, "127.0.0.1"))
            click(s(R.string.parent_cancel))
            await("idle") { parent.phase.value.takeIf { it == ParentPhase.Idle } }
        }
        parent.connect(info)
        awaitConnected()
        await("video") { parent.videoTrack.value }
        station.stopServer()
        awaitText(s(R.string.parent_reconnecting_lost, station.stationName))
        val retry = parent.phase.value as ParentPhase.Reconnecting
        // Only the text before the first comma is compared, so the rest of the string does not
        // have to equal the value read here.
        awaitText(s(R.string.parent_retry_in, 1, retry.retryInSec).substringBefore(","))
        station.startServer()
        click(s(R.string.parent_retry_now))
        awaitConnected()

        // A token the station no longer accepts has to end in the bad-token failure, not in a
        // retry.
        parent.connect(info.copy(token = "old"))
        awaitText(s(R.string.parent_failed_bad_token))
        click(s(R.string.parent_scan_again))
        await("scanner") { activity.scannerShown.value.takeIf { it } }
        assertEquals(ParentPhase.Idle, parent.phase.value)
    }

    @Test
    fun job18_liveViewZoomControlsStatsAndBanners() {
        battery(12)
        live()
        awaitText(s(R.string.parent_battery_level, 12))
        awaitToast(s(R.string.parent_battery_low, 12))
        val renderer = await("renderer") { renderer() }
        compose.onRoot().performTouchInput {
            // Both fingers move outward, from 20 px to 200 px off centre, which is a spread, so
            // the renderer's scale must grow above 1.
            pinch(center - Offset(20f, 0f), center - Offset(200f, 0f), center + Offset(20f, 0f), center + Offset(200f, 0f))
        }
        await("zoomed") { renderer.scaleX.takeIf { it > 1f } }

        val settings = parent.settings.value
        // Clicks the chip for the current quality, where any value other than LOW or HIGH maps to
        // medium. Together with the night and motion clicks, the station has to end up with values
        // different from the old settings.
        click(s(mapOf("LOW" to R.string.quality_low, "HIGH" to R.string.quality_high)[settings.quality] ?: R.string.quality_medium))
        click(s(R.string.night_off))
        click(s(if (settings.motionLevel == "SENSITIVE") R.string.motion_sensitive else R.string.motion_normal))
        click(s(R.string.parent_mute))
        await("station took the controls") {
            (station.nightVision.value && station.videoQuality.value.name != settings.quality &&
                station.motionLevel.value.name != settings.motionLevel).takeIf { it }
        }
        // The station turns its own chip: every viewer hears of it.
        station.setNightVision(false)
        await("station's chip") { (!parent.settings.value.nightVision).takeIf { it } }
        awaitText(s(R.string.parent_unmute))
        assertFalse(parent.audioTrack.value!!.native.isEnabled)
        click("☰")
        click(s(R.string.settings_title))
        // Opening and closing settings must keep the mute, so the unmute label is checked again.
        click(s(R.string.close))
        awaitText(s(R.string.parent_unmute))

        await("latency") { parent.latencyMs.value }
        awaitText(" ms")
        // The station's microphone sound arrives (the parent's audio probe).
        await("station sound") { DebugLog.lines().any { "звук станции идёт" in it }.takeIf { it } }
        // Calls the station's notice hook directly with this key so the parent shows its night
        // notice.
        rtc().noticeSink!!("night_pool")
        awaitText(s(R.string.parent_night_notice))

        val pin = PinnedTrustManager(station.certSha256)
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }
        val other = OkHttpClient.Builder().sslSocketFactory(ssl.socketFactory, pin).hostnameVerifier { _, _ -> true }.build()
            .newWebSocket(Request.Builder().url("wss://127.0.0.1:${station.serverPort}/ws").build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // A second viewer joins as a web client named Grandma. The parent lists it
                    // while it is present and drops it once the socket is cancelled.
                    webSocket.send(SignalCodec.encode(SignalMessage.Hello(station.token, "web", "Grandma", "tab-1")))
                }
            })
        awaitText(s(R.string.parent_other_viewers, "Grandma"))
        other.cancel()
        awaitGone(s(R.string.parent_other_viewers, "Grandma"))
    }

    @Test
    fun job19_motionAlertVibratesUntilAcknowledgedAndIsInTheHistory() {
        live()
        val real = rtc()
        var acked = false
        // Delegates everything to the real bridge but records the acknowledgement, so the test can
        // see that it reached the station.
        station.webrtcBridge = object : WebrtcBridge by real {
            override fun onMotionAcknowledged() { acked = true; real.onMotionAcknowledged() }
        }
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        // Calls the station's motion hook directly, as if motion had been detected.
        real.motionSink!!(true)
        awaitText(s(R.string.parent_motion_alert))
        assertTrue(vibrator.isVibrating)
        click(s(R.string.parent_acknowledge))
        awaitGone(s(R.string.parent_motion_alert))
        assertFalse(vibrator.isVibrating)
        await("station heard the acknowledgement") { acked.takeIf { it } }

        click("☰")
        click(s(R.string.hist_title))
        awaitText("— " + s(R.string.hist_motion_on))
        click(s(R.string.parent_close))
        awaitGone(s(R.string.hist_title))
    }

    @Test
    fun job20_photoIsSavedToTheGallery() {
        // The fake MediaStore provider takes the place of the real authority. Its rows and backing
        // directory hold what gets saved, and the finally block deletes that directory.
        val media = Robolectric.setupContentProvider(StreamRecorderTest.FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        try {
            val red = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
            red.createGraphics().apply { color = java.awt.Color(200, 30, 30); fillRect(0, 0, 640, 480); dispose() }
            // The fake camera sends a flat red picture (200, 30, 30), so the saved photo can be
            // checked by its centre pixel.
            System.setProperty("obvolio.camera.image", tmp.newFile().also { ImageIO.write(red, "png", it) }.path)
            live()
            click(s(R.string.parent_photo))
            awaitToast(s(R.string.parent_photo_saved))
            val row = media.rows.values.single()
            assertEquals("Pictures/BabyCamera", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
            assertEquals("image/jpeg", row.getAsString(MediaStore.Images.Media.MIME_TYPE))
            assertEquals(0, row.getAsInteger(MediaStore.Images.Media.IS_PENDING))
            val bitmap = BitmapFactory.decodeFile(media.dir.listFiles()!!.single().path)
            assertEquals(parent.videoSize.value, bitmap.width to bitmap.height)
            val pixel = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
            // Loose bounds of red above 150 and green below 80 leave room for JPEG and video
            // compression changing the colour.
            assertTrue(android.graphics.Color.red(pixel) > 150 && android.graphics.Color.green(pixel) < 80)
        } finally {
            media.dir.deleteRecursively()
        }
    }

    @Test
    fun job21_recordingIsSavedAsAVideo() {
        val media = Robolectric.setupContentProvider(StreamRecorderTest.FakeMediaProvider::class.java, MediaStore.AUTHORITY)
        try {
            val (w, h) = live()
            // One 4:2:0 frame is width times height times 3/2, with each side rounded down to an
            // even number. For example, 640x480 gives 460800 bytes and 641 rounds to 640.
            val bytes = (w and 1.inv()) * (h and 1.inv()) * 3 / 2
            // The shadow H.264 encoder copies each input buffer to its output, so the file grows
            // by one frame's bytes per frame.
            ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(bytes, bytes) { input, output -> output.put(input) })
            click(s(R.string.parent_record))
            await("recording") { activity.recorder.recording.value.takeIf { it } }
            // At least three frames' worth of bytes must reach the single output file before
            // recording is stopped.
            await("frames") { media.dir.listFiles()?.singleOrNull()?.takeIf { it.length() >= 3L * bytes } }
            // While recording, the button shows the recording label, and clicking it stops the
            // recording.
            click(s(R.string.parent_recording))
            awaitToast(s(R.string.parent_video_saved))
            awaitText(s(R.string.parent_record))
            val row = media.rows.values.single()
            assertEquals("video/mp4", row.getAsString(MediaStore.Video.Media.MIME_TYPE))
            assertEquals(0, row.getAsInteger(MediaStore.Video.Media.IS_PENDING))
        } finally {
            media.dir.deleteRecursively()
        }
    }

    @Test
    fun job22_pictureInPictureShowsOnlyTheVideo() {
        val (w, h) = live()
        click(s(R.string.parent_pip))
        assertTrue(activity.isInPictureInPictureMode)
        // The picture-in-picture aspect ratio follows the video size that live returned.
        assertEquals(Rational(w, h), activity.pipParams(parent).aspectRatio)
        // The system then reports the mode change.
        activity.onPictureInPictureModeChanged(true, Configuration(activity.resources.configuration))
        awaitGone(s(R.string.parent_photo))
        assertTrue(renderer() != null)
        activity.onPictureInPictureModeChanged(false, Configuration(activity.resources.configuration))
        awaitText(s(R.string.parent_photo))
    }

    @Test
    fun job23_stoppingTheStationAsksForARatingOnTheTenthStop() {
        // The stored count is set to 9, so this stop is the tenth and has to bring up the rating
        // prompt.
        app.getSharedPreferences("obvolio-parent", 0).edit().putLong("stop_station_count", 9).commit()
        live()
        click(s(R.string.parent_stop_station))
        awaitText(s(R.string.parent_stop_confirm))
        // The confirm dialog repeats the stop label, so the last node with that text is its
        // button.
        compose.onAllNodesWithText(s(R.string.parent_stop_station)).onLast().performClick()
        await("station stopped") { station.remoteShutdown.value.takeIf { it } }
        awaitText(s(R.string.parent_failed_stopped))
        awaitText(s(R.string.rate_title))
        click(s(R.string.rate_action))
        awaitGone(s(R.string.rate_title))
        assertEquals(Monetization.STORE_URL, shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(ParentSettings.reviewGiven(app))
    }

    @Test
    fun job24_disconnectThenChangeRole() {
        // A saved role is needed so that changing role has something to clear.
        Roles.save(app, Roles.PARENT)
        live()
        click("☰")
        click(s(R.string.parent_disconnect_station))
        awaitText(s(R.string.parent_scan_qr))
        assertEquals(ParentPhase.Idle, parent.phase.value)
        // Disconnecting has to free the station's viewer slot as well as resetting the parent's
        // phase.
        await("station let go") { (station.viewerCount.value == 0).takeIf { it } }
        click("☰")
        click(s(R.string.parent_change_role))
        assertNull(Roles.current(app))
        assertEquals(StationActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun job25_settingsKeepVibrationQuietHoursAndLanguage() {
        launch()
        click("☰")
        click(s(R.string.settings_title))
        awaitText(s(R.string.settings_vibration))
        // The first toggle is alert vibration and the second is quiet hours. When quiet hours are
        // turned on, their times show as 22:00 and 07:00.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertFalse(ParentSettings.alertVibration(app))
        compose.onAllNodes(isToggleable())[1].performClick()
        assertTrue(ParentSettings.quietEnabled(app))
        awaitText("22:00")
        awaitText("07:00")
        compose.onAllNodesWithText("Русский")[0].performScrollTo().performClick()
        await("recreated in Russian") { Locales.current(app).takeIf { it == "ru" } }
        // The expected label is read through a context wrapped in the new locale.
        awaitText(Locales.wrap(app).getString(R.string.parent_scan_qr))
    }

    @Test
    fun job26_serviceNotifiesWatchingAlertWithSnoozeAndLowBattery() {
        live()
        // Going live must start ParentService. The next line builds that service, because
        // Robolectric only records the start request.
        assertEquals(ParentService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // What the system does with that start.
        val service = Robolectric.buildService(ParentService::class.java).create().get()
        val watching = shadowOf(service).lastForegroundNotification
        assertEquals(s(R.string.parent_watching_notification), watching.extras.getString(Notification.EXTRA_TEXT))

        // The screen is paused before the motion event so the alert arrives as a notification.
        screen.pause()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        rtc().motionSink!!(true)
        val alert = await("alert notification") { nm.getNotification(ParentService.ALERT_NOTIF_ID) }
        assertEquals(s(R.string.parent_notification_title), alert.extras.getString(Notification.EXTRA_TITLE))
        val snooze = alert.actions.single()
        assertEquals(s(R.string.notif_action_snooze), snooze.title.toString())
        snooze.actionIntent.send()
        // The snooze has to set a time more than 29 minutes ahead, clear the alert notification
        // and stop the vibration.
        await("snoozed") { ParentSettings.snoozeUntil(app).takeIf { it > System.currentTimeMillis() + 29 * 60_000 } }
        assertNull(nm.getNotification(ParentService.ALERT_NOTIF_ID))
        assertFalse(shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator).isVibrating)

        battery(9)
        // The low-battery notification is looked for among all notifications, skipping the
        // watching notification.
        val low = await("battery notification") { nm.allNotifications.firstOrNull { it !== watching && it.extras.getString(Notification.EXTRA_TEXT) == s(R.string.parent_battery_critical, 9) } }
        assertTrue(low.contentIntent != null)
    }

    @Test
    fun job27_appOpenAdOnConnectWaitsOutItsCooldown() {
        launch()
        parent.connect(info)
        awaitConnected()
        // An app-open ad dialog shows on connect. While it shows, and after it is dismissed, Back
        // must not finish the activity.
        val ad = await("ad") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        ad.dismiss()
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)

        parent.disconnect()
        parent.connect(info)
        awaitConnected()
        // When the looper is idle the second connect is settled, and the latest dialog is still
        // the first one, so no new ad has shown.
        await("second ad load") { shadowOf(Looper.getMainLooper()).isIdle.takeIf { it } }
        assertSame(ad, ShadowAlertDialog.getLatestAlertDialog())

        parent.disconnect()
        // 60 s of looper time lets the cooldown run out, after which the next connect brings a new
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS)
        parent.connect(info)
        awaitConnected()
        await("ad after the cooldown") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it !== ad && it.isShowing } }
    }
}
