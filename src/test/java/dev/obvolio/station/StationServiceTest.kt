/*
 * Builds StationService under Robolectric and checks that it runs the station for as long as it
 * lives. While it runs, the service posts a foreground notification, registers an NSD advert of
 * type _obvolio._tcp under the station's name on port 8443, listens on that port and later updates
 * its notification with the address. Destroying the service has to close the port and unregister
 * the advert. The await helper polls real time at most 200 times, 50 ms apart, which gives about
 * 10 s.
 */
package dev.obvolio.station

import android.app.Notification
import android.app.NotificationManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.net.Socket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StationServiceTest {
    private val app = ApplicationProvider.getApplicationContext<StationApp>()

    private fun <T : Any> await(done: () -> T?): T {
        repeat(200) { done()?.let { return it }; Thread.sleep(50) }
        error("timed out")
    }

    /**
     * A plain TCP connect to the fixed port 8443 counts as listening. Any connection failure
     * counts as not listening.
     */
    private fun listening() = runCatching { Socket("127.0.0.1", 8443).close() }.isSuccess

    @Test
    fun serviceRunsTheServerAndItsNsdAdvertUntilStopped() {
        val service = Robolectric.buildService(StationService::class.java).create()
        val foreground = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.notif_title), foreground.extras.getString(Notification.EXTRA_TITLE))

        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The advert is matched by a service info that carries the station's name and the service
        // type.
        val advert = NsdServiceInfo().apply { serviceName = app.stationController.stationName; serviceType = "_obvolio._tcp" }
        assertEquals(8443, nsd.getRegisteredServiceInfo(await { nsd.getRegistrationListener(advert) })?.port)
        assertTrue(listening())
        // The notification then tells where the station listens.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val expected = app.getString(R.string.notif_streaming_at, "127.0.0.1:8443")
        await { notifications.allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TEXT)?.takeIf { it == expected } }

        service.destroy()
        // The socket and the NSD registration are torn down after destroy, so both checks poll
        // instead of asserting at once.
        await { (!listening()).takeIf { it } }
        await { (nsd.getRegistrationListener(advert) == null).takeIf { it } }
    }
}
