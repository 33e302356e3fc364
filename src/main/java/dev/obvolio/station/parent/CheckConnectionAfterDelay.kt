/*
 * After three seconds, schedules a retry only if the peer connection reports disconnected and
 * stopping hasn't happened; a null connection never retries.
 */
package dev.obvolio.station.parent

import kotlinx.coroutines.delay
import org.webrtc.PeerConnection

internal suspend fun ParentController.checkConnectionAfterDelay() {
    delay(3000)
    val state = pc?.connectionState()
    if (state == PeerConnection.PeerConnectionState.DISCONNECTED && !stopped) {
        scheduleRetry()
    }
}
