/*
 * Suspends for the given delay, clears retryJob, then reopens the socket.
 */
package dev.obvolio.station.parent

import kotlinx.coroutines.delay

internal suspend fun ParentController.retryAfterDelay(delayMs: Long) {
    delay(delayMs)
    retryJob = null
    openSocket()
}
