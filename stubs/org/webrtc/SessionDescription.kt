// Stand-in for Android's org.webrtc.SessionDescription, handed on to webrtc-java's RTCSessionDescription.
package org.webrtc

import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    /**
     * This enum lacks Android's PRANSWER and ROLLBACK, so from throws on any other native type.
     */
    enum class Type { OFFER, ANSWER }

    internal fun toNative() = RTCSessionDescription(RTCSdpType.valueOf(type.name), description)

    internal companion object {
        fun from(native: RTCSessionDescription) = SessionDescription(Type.valueOf(native.sdpType.name), native.sdp)
    }
}
