package dev.obvolio.station.parent

/**
 * Событие тревоги, которое Станция присылает Родителю.
 */
data class AlertEvent(
    val ts: Long,   // момент события
    val on: Boolean // true — тревога активна, false — тревога снята
)
