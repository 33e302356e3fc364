// Stand-in for Android's org.webrtc.DefaultVideoEncoderFactory: a plain holder, since webrtc-java's
// PeerConnectionFactory always uses its own built-in software encoders.
package org.webrtc

@Suppress("UNUSED_PARAMETER")
class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
)
