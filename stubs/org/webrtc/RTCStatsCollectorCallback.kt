// Stand-in for Android's org.webrtc.RTCStatsCollectorCallback; PeerConnection.getStats hands
// webrtc-java's stats report on to it.
package org.webrtc

fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}
