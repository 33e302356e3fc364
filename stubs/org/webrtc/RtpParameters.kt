// Stand-in for Android's org.webrtc.RtpParameters, handed on to webrtc-java's RTCRtpSendParameters.
package org.webrtc

import dev.onvoid.webrtc.RTCRtpEncodingParameters
import dev.onvoid.webrtc.RTCRtpSendParameters

class RtpParameters internal constructor(internal val native: RTCRtpSendParameters) {
    @JvmField
    val encodings: List<Encoding> = native.encodings.orEmpty().map { Encoding(it) }

    /**
     * Carries only maxBitrateBps, while Android's Encoding also has active, rid and more.
     */
    class Encoding internal constructor(private val native: RTCRtpEncodingParameters) {
        var maxBitrateBps: Int?
            get() = native.maxBitrate
            set(value) {
                native.maxBitrate = value
            }
    }
}
