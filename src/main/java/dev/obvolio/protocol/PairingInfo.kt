package dev.obvolio.protocol

/** Всё, что нужно зрителю для подключения к станции: адрес, токен и отпечаток сертификата. */
data class PairingInfo(
    val host: String,
    val port: Int,
    val token: String,
    val certSha256: String,
)
