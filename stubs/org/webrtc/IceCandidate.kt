// Stand-in for Android's org.webrtc.IceCandidate, handed on to webrtc-java's RTCIceCandidate.
package org.webrtc

import dev.onvoid.webrtc.RTCIceCandidate

class IceCandidate(@JvmField val sdpMid: String?, @JvmField val sdpMLineIndex: Int, @JvmField val sdp: String) {
    internal fun toNative() = RTCIceCandidate(sdpMid, sdpMLineIndex, sdp)

    internal companion object {
        fun from(native: RTCIceCandidate) = IceCandidate(native.sdpMid, native.sdpMLineIndex, native.sdp)
    }
}
