// Stand-in for the licence server, which can't be had here: it refuses every activation code, so
// ads always stay on.
package dev.obvolio.station.license

object LicenseServer {
    /** Проверка кода активации для [installId]; заглушка всегда отказывает. */
    @Suppress("UNUSED_PARAMETER")
    fun activate(installId: String, code: String): Boolean = false
}
