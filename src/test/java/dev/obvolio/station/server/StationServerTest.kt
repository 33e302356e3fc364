/*
 * Starts the station's server through StationController and connects viewers as OkHttp WebSocket
 * clients over TLS to 127.0.0.1. The clients trust only the certificate whose SHA-256 the
 * controller reports. Each Viewer sends Hello with a token as soon as its socket opens and queues
 * every decoded message, which next() hands out in order. The tests check the first messages an
 * admitted viewer gets, forwarding of battery broadcasts, the HTTPS root page, and that a second
 * connection with the same viewer id replaces the first. Every opened socket is cancelled and the
 * server stopped after each test.
 */
package dev.obvolio.station.server

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.obvolio.protocol.SignalCodec
import dev.obvolio.protocol.SignalMessage
import dev.obvolio.station.StationApp
import dev.obvolio.station.parent.PinnedTrustManager
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The station's server as StationController runs it, with viewers over real TLS on loopback. */
@RunWith(RobolectricTestRunner::class)
class StationServerTest {
    private val app = ApplicationProvider.getApplicationContext<StationApp>()
    private val controller = app.stationController
    private lateinit var client: OkHttpClient
    private val opened = mutableListOf<WebSocket>()

    @Before
    fun start() {
        // A sticky battery broadcast sent before the server starts, so it has a reading of 64 out
        // of 100 to send to new viewers.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64).putExtra(BatteryManager.EXTRA_SCALE, 100),
        )
        controller.startServer()
        // The pinned fingerprint is the only certificate check, and hostname verification accepts
        // any name.
        val pin = PinnedTrustManager(controller.certSha256)
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }
        client = OkHttpClient.Builder().sslSocketFactory(ssl.socketFactory, pin).hostnameVerifier { _, _ -> true }.build()
    }

    @After
    fun stop() {
        opened.forEach { it.cancel() }
        controller.stopServer()
    }

    private inner class Viewer(viewerId: String?, token: String = controller.token) {
        val inbox = LinkedBlockingQueue<SignalMessage>()
        val ws: WebSocket = client.newWebSocket(
            Request.Builder().url("wss://127.0.0.1:${controller.serverPort}/ws").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    // Hello goes out as soon as the socket opens, and the server's replies then
                    // collect in the inbox.
                    webSocket.send(SignalCodec.encode(SignalMessage.Hello(token, "android", "test", viewerId)))
                }
                override fun onMessage(webSocket: WebSocket, text: String) { inbox += SignalCodec.decode(text) }
            },
        ).also { opened += it }

        /**
         * Waits up to 10 s for the next message and fails the test if none arrives.
         */
        fun next(): SignalMessage = inbox.poll(10, TimeUnit.SECONDS) ?: error("no message")
    }

    @Test
    fun admitsViewerWithHelloOkThenBatteryAndSettings() {
        val viewer = Viewer("phone-1")
        // Admission order: HelloOk with the station name, then battery, then settings, then the
        // viewer list holding this viewer's id and name.
        assertEquals(SignalMessage.HelloOk(controller.stationName, "on"), viewer.next())
        assertEquals(SignalMessage.Battery(64, false), viewer.next())
        assertEquals(SignalMessage.Setting("MEDIUM", false, true, "NORMAL"), viewer.next())
        assertEquals(SignalMessage.Viewers(listOf(SignalMessage.Viewer("phone-1", "test"))), viewer.next())
        assertEquals(1, controller.viewerCount.value)

        // Battery reports: every change of the reading reaches the viewers.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING),
        )
        // Idling the main looper delivers the new broadcast before the test waits for its report.
        shadowOf(Looper.getMainLooper()).idle()
        // Level 15 with status charging arrives as Battery(15, true).
        assertEquals(SignalMessage.Battery(15, true), viewer.next())

        // The same port also serves HTTPS, and its root page must refer to the /ws endpoint.
        val page = client.newCall(Request.Builder().url("https://127.0.0.1:${controller.serverPort}/").build()).execute()
        assertEquals(200, page.code)
        assertTrue(page.body.string().contains("/ws"))
    }

    @Test
    fun sameViewerReplacesItsOldSession() {
        val first = Viewer("phone-1")
        assertTrue(first.next() is SignalMessage.HelloOk)
        val second = Viewer("phone-1")
        assertTrue(second.next() is SignalMessage.HelloOk)
        // The first viewer may still receive the rest of its welcome messages, so they are skipped
        // until HelloErr, which must carry the reason replaced.
        generateSequence { first.next() }.first { it is SignalMessage.HelloErr }.let {
            assertEquals(SignalMessage.HelloErr("replaced"), it)
        }
        // Only the newer session is counted.
        assertEquals(1, controller.viewerCount.value)
    }
}
