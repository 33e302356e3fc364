// Stand-in for Android's org.webrtc.RtpReceiver, handed on to webrtc-java's RTCRtpReceiver.
package org.webrtc

import dev.onvoid.webrtc.RTCRtpReceiver

class RtpReceiver internal constructor(private val native: RTCRtpReceiver, private val pc: PeerConnection) {
    fun track(): MediaStreamTrack? = pc.wrapTrack(native.track)
}
