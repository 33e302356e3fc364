/*
 * Only forwards to scheduleRetry, with no extra conditions before the call.
 */
package dev.obvolio.station.parent

internal fun ParentController.retryOnFailure() {
    scheduleRetry()
}
