// Stand-in for Android's org.webrtc.RtpTransceiver, handed on to webrtc-java's RTCRtpTransceiver.
package org.webrtc

import dev.onvoid.webrtc.RTCRtpTransceiver

class RtpTransceiver internal constructor(native: RTCRtpTransceiver, pc: PeerConnection) {
    val receiver: RtpReceiver = RtpReceiver(native.receiver, pc)

    enum class RtpTransceiverDirection { RECV_ONLY }

    class RtpTransceiverInit(internal val direction: RtpTransceiverDirection)
}
