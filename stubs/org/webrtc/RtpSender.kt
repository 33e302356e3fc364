// Stand-in for Android's org.webrtc.RtpSender, handed on to webrtc-java's RTCRtpSender.
package org.webrtc

import dev.onvoid.webrtc.RTCRtpSender

class RtpSender internal constructor(private val native: RTCRtpSender, private val pc: PeerConnection) {
    fun track(): MediaStreamTrack? = pc.wrapTrack(native.track)

    val parameters: RtpParameters
        get() = RtpParameters(native.parameters)

    /**
     * Any exception from webrtc-java's setParameters is caught and reported as false.
     */
    fun setParameters(parameters: RtpParameters): Boolean =
        runCatching { native.setParameters(parameters.native) }.isSuccess
}
