/*
 * Runs QrScannerScreen under Robolectric with the camera fed from a still picture. The test writes
 * a PNG and points a system property at it before composing the screen. Decoded text reaches
 * onQrFound, which appends it to a list that the test polls. The camera and decoder post their
 * work to the main looper, so waitFor pumps that looper by hand while it waits. The tests check
 * that the live analyzer reports a visible code only once and that the capture button reports it
 * again, or shows a not-found toast when there is no code.
 */
package dev.obvolio.station.parent

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import android.app.Application
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.obvolio.protocol.PairingInfo
import dev.obvolio.protocol.PairingPayload
import dev.obvolio.station.R
import java.awt.image.BufferedImage
import java.util.Collections
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrScannerTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The pairing text the QR carries; onQrFound must deliver exactly this string.
     */
    private val payload = PairingPayload.encode(PairingInfo("127.0.0.1", 8443, "tok-EN_1", "ab".repeat(32)))

    /**
     * The property is process-wide, so it is cleared after each test.
     */
    @After fun clearCamera() { System.clearProperty("obvolio.camera.image") }

    /** A 640x480 white picture, with the pairing QR (300 px) when [qr]. */
    private fun picture(qr: Boolean): BufferedImage {
        val img = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().apply { color = java.awt.Color.WHITE; fillRect(0, 0, 640, 480); dispose() }
        if (qr) {
            // Encodes the payload as a 300x300 BitMatrix and paints its dark cells black at offset
            // (170, 90), which centres it in 640x480: (640-300)/2 = 170 and (480-300)/2 = 90.
            val m = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, 300, 300)
            for (y in 0 until 300) for (x in 0 until 300) if (m[x, y]) img.setRGB(170 + x, 90 + y, 0)
        }
        return img
    }

    private fun showScanner(qr: Boolean): MutableList<String> {
        // Each test gets a new file from the temporary folder, and the property points at it
        // before setContent.
        val file = tmp.newFile("camera.png").also { ImageIO.write(picture(qr), "png", it) }
        System.setProperty("obvolio.camera.image", file.path)
        val found = Collections.synchronizedList(mutableListOf<String>())
        compose.setContent { QrScannerScreen(onQrFound = { found += it }, onClose = {}) }
        return found
    }

    /** compose.waitUntil doesn't run the main looper here: the camera and decoder post to it. */
    private fun waitFor(what: String, condition: () -> Boolean) {
        // Polls every 20 ms for up to 10 s, idling the main looper on each round so that posted
        // camera and decoder work runs; on timeout the test fails with the given label.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun clickCapture() {
        // Matches only an enabled capture button, so the wait lasts until the camera is ready.
        val capture = hasText(app.getString(R.string.parent_scan_capture)) and isEnabled()
        waitFor("camera ready") { compose.onAllNodes(capture).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(app.getString(R.string.parent_scan_capture)).performClick()
    }

    @Test
    fun liveAnalyzerDeliversOnceThenCaptureDeliversAgain() {
        val found = showScanner(qr = true)
        waitFor("live payload") { found.isNotEmpty() }
        // Keeps pumping for another half second while the same QR stays in view. The list must
        // still hold a single payload, so the live analyzer reports only once.
        val more = System.currentTimeMillis() + 500 // several more frames
        waitFor("more frames") { System.currentTimeMillis() > more }
        assertEquals(listOf(payload), found.toList())

        // A manual capture is a separate path and delivers the payload a second time.
        clickCapture()
        waitFor("captured payload") { found.size == 2 }
        assertEquals(listOf(payload, payload), found.toList())
    }

    @Test
    fun captureWithoutQrShowsNotFound() {
        // With a plain white picture the live analyzer finds nothing, and a capture must show the
        // not-found toast without calling onQrFound.
        val found = showScanner(qr = false)
        clickCapture()
        val notFound = app.getString(R.string.parent_qr_not_found)
        waitFor("not found toast") { ShadowToast.getTextOfLatestToast() == notFound }
        assertTrue(found.isEmpty())
    }
}
