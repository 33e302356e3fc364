/*
 * Checks the two text formats of the protocol package under Robolectric. SignalCodec turns
 * messages into JSON with a type field and back. PairingPayload turns PairingInfo into the URL the
 * station's QR carries and parses it back. Each check encodes, looks at the resulting text, then
 * decodes and compares with equals.
 */
package dev.obvolio.protocol

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @Test
    fun codecUsesTypeFieldAndIgnoresUnknownKeys() {
        val text = SignalCodec.encode(SignalMessage.Setting(quality = "LOW"))
        assertEquals("setting", JSONObject(text).getString("type"))
        assertEquals(SignalMessage.Setting(quality = "LOW"), SignalCodec.decode(text))
        // An unknown key next to a known type still decodes to Ping.
        assertEquals(SignalMessage.Ping, SignalCodec.decode("""{"type":"ping","extra":1}"""))
        assertEquals(
            SignalMessage.Viewers(listOf(SignalMessage.Viewer("v1", "Pixel"))),
            SignalCodec.decode(SignalCodec.encode(SignalMessage.Viewers(listOf(SignalMessage.Viewer("v1", "Pixel"))))),
        )
    }

    @Test
    fun pairingPayloadRoundTripsAndRejectsForeignText() {
        val token = PairingPayload.newToken()
        // The pattern allows only letters, digits, underscore and dash, at least 16 of them, so
        // the token sits in the URL fragment unescaped.
        assertTrue(token.matches(Regex("[A-Za-z0-9_-]{16,}")))
        val info = PairingInfo("192.168.1.20", 8443, token, "ab".repeat(32))
        val text = PairingPayload.encode(info)
        assertEquals("https://192.168.1.20:8443/#t=$token&fp=${"ab".repeat(32)}", text)
        assertEquals(info, PairingPayload.decode(text))
        // Text that is not a pairing URL decodes to null rather than throwing.
        assertNull(PairingPayload.decode("https://example.org/"))
        assertNull(PairingPayload.decode("WIFI:S:home;T:WPA;P:secret;;"))
    }
}
