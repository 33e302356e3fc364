package dev.obvolio.station.parent

import dev.obvolio.protocol.PairingInfo

/**
 * matches() ignores token, name and addedAt, unlike data-class equality, which compares every
 * field.
 */
data class SavedStation(
    val host: String,
    val port: Int,
    val token: String,
    val certSha256: String,
    val name: String,
    val addedAt: Long = 0L,
) {
    /** Превращает сохранённую станцию в [PairingInfo]. */
    fun toPairing(): PairingInfo = PairingInfo(host, port, token, certSha256)

    /** Отображаемое имя: своё, если задано, иначе хост. */
    fun displayName(): String = name.ifBlank { host }

    /**
     * Та же ли физическая станция: по сертификатному отпечатку и сетевой точке.
     */
    fun matches(other: SavedStation): Boolean =
        certSha256 == other.certSha256 && host == other.host && port == other.port
}
