/*
 * Creates the station's self-signed identity. generate makes a 256-bit EC key pair and a
 * certificate whose subject and issuer are the same name, signed with that key. toKeyStore puts
 * the key and certificate into an in-memory PKCS12 store under one alias and password. fingerprint
 * produces the hex SHA-256 that the pairing payload carries, so a viewer can pin exactly this
 * certificate.
 */
package dev.obvolio.station.cert

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/** Самоподписанный сертификат станции; зритель доверяет ему по отпечатку из QR-кода. */
object CertGenerator {
    private const val ALIAS = "obvolio"
    private const val VALID_DAYS = 3650L

    fun generate(): Pair<KeyPair, X509Certificate> {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=Obvolio Station")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name,
            BigInteger(64, SecureRandom()),
            Date(now - 86_400_000L),
            Date(now + VALID_DAYS * 86_400_000L),
            name,
            keys.public,
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        return keys to JcaX509CertificateConverter().getCertificate(holder)
    }

    fun toKeyStore(pair: Pair<KeyPair, X509Certificate>, password: CharArray): KeyStore =
        KeyStore.getInstance("PKCS12").apply {
            // load(null, …) initialises an empty store; the same password also protects the key
            // entry.
            load(null, password)
            setKeyEntry(ALIAS, pair.first.private, password, arrayOf(pair.second))
        }

    /** SHA-256 от DER, строчный hex — так же, как считает PinnedTrustManager. */
    fun fingerprint(cert: Certificate): String =
        MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }
}
