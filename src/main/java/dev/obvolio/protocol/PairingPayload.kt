package dev.obvolio.protocol

import java.security.SecureRandom
import java.util.Base64

/**
 * Текст QR-кода сопряжения: `https://<host>:<port>/#t=<token>&fp=<sha256 hex>`. Камера телефона
 * открывает по нему веб-клиент станции, а приложение зрителя берёт из него [PairingInfo].
 */
object PairingPayload {
    private val random = SecureRandom()
    private val pattern = Regex("""https://([^/:#]+):(\d{1,5})/#t=([A-Za-z0-9_-]+)&fp=([0-9a-fA-F]{64})""")

    /** Случайный URL-безопасный токен (128 бит). */
    fun newToken(): String {
        val bytes = ByteArray(16).also(random::nextBytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun encode(info: PairingInfo): String =
        "https://${info.host}:${info.port}/#t=${info.token}&fp=${info.certSha256}"

    /** null для любого другого текста. */
    fun decode(text: String): PairingInfo? {
        val match = pattern.matchEntire(text.trim()) ?: return null
        val (host, port, token, fp) = match.destructured
        val portNumber = port.toInt().takeIf { it in 1..65535 } ?: return null
        return PairingInfo(host, portNumber, token, fp.lowercase())
    }
}
