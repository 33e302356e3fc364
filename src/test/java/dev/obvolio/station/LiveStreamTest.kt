/*
 * Drives a station and the app's parent controller against each other over loopback and checks the
 * stream, its failures and its retries. Each test starts the station's server first and,
 * afterwards, disconnects the parent before stopping the server. The parent's coroutines run on
 * the Robolectric main looper, so nothing advances unless that looper is idled. The private await
 * helper moves the looper along in small steps until a condition yields a value, while the real
 * network threads keep running.
 */
package dev.obvolio.station

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.obvolio.protocol.SignalCodec
import dev.obvolio.protocol.SignalMessage
import dev.obvolio.station.parent.FailureReason
import dev.obvolio.station.parent.ParentController
import dev.obvolio.station.parent.ParentPhase
import dev.obvolio.station.parent.PinnedTrustManager
import dev.obvolio.station.signaling.ViewerRegistry
import dev.obvolio.station.webrtc.VideoQuality
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoSink

/** A station and a parent, both as the app joins them, streaming over loopback. */
@RunWith(RobolectricTestRunner::class)
class LiveStreamTest {
    /**
     * The station and parent controllers are taken from the application, so the tests use the same
     * controllers the app joins together.
     */
    private val app = ApplicationProvider.getApplicationContext<StationApp>()
    private val station = app.stationController
    private val parent = app.parentController

    @Before
    fun start() = station.startServer()

    @After
    fun stop() {
        parent.disconnect()
        station.stopServer()
    }

    /** Runs the main looper (the parent's coroutines live there) until [done] holds. */
    private fun <T : Any> await(seconds: Int = 20, done: () -> T?): T {
        // The limit is measured in wall-clock time. Each pass idles the looper clock by 50 ms and
        // then sleeps 20 ms of real time, so the socket threads can make progress.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
            done()?.let { return it }
            Thread.sleep(20)
        }
        // On timeout, the last 40 debug log lines are put into the error so a stall can be traced.
        error("timed out\n" + dev.obvolio.station.debug.DebugLog.lines().takeLast(40).joinToString("\n"))
    }

    private fun connected(controller: ParentController = parent) {
        controller.connect(station.pairingInfo()!!)
        await { controller.phase.value.takeIf { it == ParentPhase.Connected } }
    }

    @Test
    fun parentGetsTheCameraVideoAndLatency() {
        connected()
        val track = await { parent.videoTrack.value }
        var size: Pair<Int, Int>? = null
        val frames = java.util.concurrent.atomic.AtomicInteger()
        // The sink runs for each decoded frame, storing that frame's size and counting it. Frames
        // are counted because the first frame alone does not prove the stream keeps flowing.
        track.addSink(VideoSink { frame -> size = frame.buffer.width to frame.buffer.height; frames.incrementAndGet() })
        assertEquals(VideoQuality.MEDIUM.width to VideoQuality.MEDIUM.height, await { size })
        await { frames.get().takeIf { it > 10 } }
        await { parent.latencyMs.value }
        // Exactly one viewer is expected: the parent.
        assertEquals(1, station.viewerCount.value)
    }

    @Test
    fun newCodeEndsTheParentAsReplaced() {
        connected()
        // Issuing a new token ends the live session, and the parent reports it as REPLACED rather
        // than retrying.
        station.rotateToken()
        assertEquals(FailureReason.REPLACED, await { (parent.phase.value as? ParentPhase.Failed)?.reason })
    }

    @Test
    fun parentIsBusyWhileTheStationIsFull() {
        val pin = PinnedTrustManager(station.certSha256)
        val ssl = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pin), null) }
        // The client trusts the station through its certificate fingerprint, so the hostname check
        // is set to accept any name.
        val client = OkHttpClient.Builder().sslSocketFactory(ssl.socketFactory, pin).hostnameVerifier { _, _ -> true }.build()
        val token = station.token
        // Opens MAX_VIEWERS web viewers, each sending Hello with the current token and its own tab
        // id, which fills the station before the parent asks.
        val others = (1..ViewerRegistry.MAX_VIEWERS).map { n ->
            client.newWebSocket(
                Request.Builder().url("wss://127.0.0.1:${station.serverPort}/ws").build(),
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        webSocket.send(SignalCodec.encode(SignalMessage.Hello(token, "web", "tab", "tab-$n")))
                    }
                },
            )
        }
        await { station.viewerCount.value.takeIf { it == ViewerRegistry.MAX_VIEWERS } }
        parent.connect(station.pairingInfo()!!)
        await { parent.phase.value as? ParentPhase.Busy }
        // A busy station is asked again after a fixed 10 s, keeping the Busy phase meanwhile.
        others.forEach { it.cancel() }
        await { station.viewerCount.value.takeIf { it == 0 } }
        // After 9 s of looper time the fixed 10 s wait has not yet run out, so the phase must
        // still be Busy. One more second brings the retry.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS)
        assertTrue(parent.phase.value is ParentPhase.Busy)
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        await { parent.phase.value.takeIf { it == ParentPhase.Connected } }
    }

    @Test
    fun untrustedCertificateFailsWithoutRetry() {
        // The pairing info carries a fingerprint that is not the station's, so the TLS pin is
        // expected to refuse the certificate.
        parent.connect(station.pairingInfo()!!.copy(certSha256 = "00".repeat(32)))
        val failed = await { parent.phase.value as? ParentPhase.Failed }
        assertEquals(FailureReason.UNTRUSTED, failed.reason)
        // 60 s of looper time plus a real pause gives any scheduled retry the chance to run.
        // assertSame then proves the phase object was never replaced.
        shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(failed, parent.phase.value)
    }

    @Test
    fun unreachableStationIsRetriedWithGrowingBackoff() {
        // Binds a free port and closes it straight away, so nothing listens there and each
        // connection attempt is refused.
        val port = java.net.ServerSocket(0).use { it.localPort }
        parent.connect(station.pairingInfo()!!.copy(port = port))
        val first = await { parent.phase.value as? ParentPhase.Reconnecting }
        assertEquals(1, first.attempt)
        // The first wait falls in 2..3 s and the second in 4..5 s, which shows the delay growing
        // from one attempt to the next.
        assertTrue(first.retryInSec in 2..3)
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        val second = await { (parent.phase.value as? ParentPhase.Reconnecting)?.takeIf { it.attempt == 2 } }
        assertTrue(second.retryInSec in 4..5)
        // No stream was ever received, so hadStream stays false.
        assertTrue(!second.hadStream)
    }
}
