/*
 * Returns the non-blank obvolio.lanHost system property if it is set. Otherwise it returns the
 * first site-local IPv4 address on an interface that is up and not loopback, or null when none
 * exists or enumeration throws.
 */
package dev.obvolio.station

import java.net.Inet4Address
import java.net.NetworkInterface

/** LAN-адрес устройства (IPv4); системное свойство `obvolio.lanHost` его подменяет. */
object LanAddress {
    fun find(): String? {
        System.getProperty("obvolio.lanHost")?.takeIf { it.isNotBlank() }?.let { return it }
        return runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()
    }
}
