/*
 * Plain JUnit checks of two station parts. The first builds a keystore from a fresh certificate,
 * takes its fingerprint and pins it: the same certificate passes, and a second generated one is
 * rejected with CertificateException. The second fills ViewerRegistry and expects a returning
 * viewer to get back in.
 */
package dev.obvolio.station

import dev.obvolio.station.cert.CertGenerator
import dev.obvolio.station.parent.PinnedTrustManager
import dev.obvolio.station.signaling.ViewerRegistry
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CertAndRegistryTest {
    @Test
    fun fingerprintIsWhatThePinChecks() {
        val store = CertGenerator.toKeyStore(CertGenerator.generate(), "pw".toCharArray())
        val cert = store.getCertificate("obvolio") as X509Certificate
        val fp = CertGenerator.fingerprint(cert)
        assertEquals(64, fp.length)
        PinnedTrustManager(fp).checkServerTrusted(arrayOf(cert), "ECDHE")
        val other = CertGenerator.generate().second
        assertThrows(CertificateException::class.java) {
            PinnedTrustManager(fp).checkServerTrusted(arrayOf(other), "ECDHE")
        }
    }

    @Test
    fun knownViewerGetsBackInWhileTheStationIsFull() {
        val registry = ViewerRegistry()
        // acquire returns null when it grants a new place. With a second argument already held, it
        // returns the earlier id that the caller now replaces, so the count stays at MAX_VIEWERS.
        assertNull(registry.acquire("s1", "phone"))
        repeat(ViewerRegistry.MAX_VIEWERS - 1) { assertNull(registry.acquire("x$it", null)) }
        // It takes its own place.
        assertEquals("s1", registry.acquire("s2", "phone"))
        assertEquals(ViewerRegistry.MAX_VIEWERS, registry.count())
    }
}
