/*
 * Pins a TLS server to one certificate. checkServerTrusted hashes the encoded form of the first
 * certificate in the chain with SHA-256, formats the digest as lowercase hex, and compares it
 * case-insensitively with the expected fingerprint. It throws CertificateException on an empty
 * chain or a mismatch, and it does not examine the rest of the chain.
 */
package dev.obvolio.station.parent

import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Проверяет сертификат станции не по CA, а по SHA-256 отпечатку из QR-кода.
 */
class PinnedTrustManager(private val expectedSha256: String) : X509TrustManager {
    override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        val leaf = chain.firstOrNull() ?: throw CertificateException("пустая цепочка")
        val actual = MessageDigest.getInstance("SHA-256")
            .digest(leaf.encoded)
            .joinToString("") { "%02x".format(it) }
        if (!actual.equals(expectedSha256, ignoreCase = true)) {
            throw CertificateException("отпечаток сертификата не совпадает с QR-кодом")
        }
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
