package dev.obvolio.station.parent

/**
 * Причина аварийного завершения подключения Родителя.
 */
enum class FailureReason {

    BAD_TOKEN,

    UNTRUSTED,

    REPLACED,

    STOPPED,
}
