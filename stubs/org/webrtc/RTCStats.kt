// Stand-in for Android's org.webrtc.RTCStats, handed on to webrtc-java's RTCStats. The type is the
// standard name ("inbound-rtp", "candidate-pair"); members are webrtc-java's attributes unchanged,
// whose number types are those of Android (framesDecoded and frameWidth Long, bytesReceived
// BigInteger, totalAudioEnergy and currentRoundTripTime Double).
package org.webrtc

class RTCStats internal constructor(native: dev.onvoid.webrtc.RTCStats) {
    val type: String = native.type.name.lowercase().replace('_', '-')
    val members: Map<String, Any> = native.attributes
}
