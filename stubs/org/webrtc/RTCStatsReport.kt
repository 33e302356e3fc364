// Stand-in for Android's org.webrtc.RTCStatsReport, handed on to webrtc-java's RTCStatsReport.
package org.webrtc

class RTCStatsReport internal constructor(native: dev.onvoid.webrtc.RTCStatsReport) {
    val statsMap: Map<String, RTCStats> = native.stats.mapValues { RTCStats(it.value) }
}
