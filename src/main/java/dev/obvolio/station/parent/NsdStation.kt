package dev.obvolio.station.parent

/** Станция, найденная в сети. [host] — адрес (IPv4/IPv6 как есть). */
data class NsdStation(val name: String, val host: String, val port: Int)
