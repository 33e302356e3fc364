// Stand-in for Android's org.webrtc.DefaultVideoDecoderFactory: a plain holder, since webrtc-java's
// PeerConnectionFactory always uses its own built-in software decoders.
package org.webrtc

@Suppress("UNUSED_PARAMETER")
class DefaultVideoDecoderFactory(eglContext: EglBase.Context?)
