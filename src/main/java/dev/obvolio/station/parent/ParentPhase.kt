package dev.obvolio.station.parent

/**
 * Фаза родительской сессии.
 */
sealed interface ParentPhase {
    /** Родитель не подключён. */
    data object Idle : ParentPhase

    /** Подключение / установка потока. */
    data class Connecting(val station: String) : ParentPhase

    /** Поток идёт. */
    data object Connected : ParentPhase

    /** Нянька занята другим родителем. */
    data class Busy(val station: String) : ParentPhase

    /** Упали; ждём и переподключаемся. [retryInSec] — обратный отсчёт. */
    data class Reconnecting(
        val station: String,
        val attempt: Int,
        val retryInSec: Int,
        val hadStream: Boolean,
    ) : ParentPhase

    /** Дальше пытаться бессмысленно — нужно действие родителя. */
    data class Failed(val reason: FailureReason, val station: String) : ParentPhase
}
