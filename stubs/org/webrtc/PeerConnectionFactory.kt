// Stand-in for Android's org.webrtc.PeerConnectionFactory, handed on to webrtc-java's
// PeerConnectionFactory. A factory that made a local audio or video source uses the shared
// sending-side native factory; one that only makes peer connections uses the receiving-side one.
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.media.audio.CustomAudioSource
import dev.onvoid.webrtc.media.video.CustomVideoSource

class PeerConnectionFactory private constructor() {
    @Volatile
    private var native: dev.onvoid.webrtc.PeerConnectionFactory? = null

    private fun senderNative() = synchronized(this) { native ?: WebRtcJava.sender.also { native = it } }

    private fun anyNative() = synchronized(this) { native ?: WebRtcJava.receiver.also { native = it } }

    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? {
        val factory = anyNative()
        val config = RTCConfiguration().apply { WebRtcJava.portAllocator()?.let { portAllocatorConfig = it } }
        return PeerConnection.create(factory, config, observer)
    }

    @Suppress("UNUSED_PARAMETER")
    fun createAudioSource(constraints: MediaConstraints): AudioSource {
        senderNative()
        return AudioSource(CustomAudioSource())
    }

    fun createAudioTrack(id: String, source: AudioSource): AudioTrack =
        AudioTrack(senderNative().createAudioTrack(id, source.native))

    @Suppress("UNUSED_PARAMETER")
    fun createVideoSource(isScreencast: Boolean): VideoSource {
        senderNative()
        return VideoSource(CustomVideoSource())
    }

    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack =
        VideoTrack(senderNative().createVideoTrack(id, requireNotNull(source).native))

    /** The native factory is shared for the life of the JVM, so nothing is freed here. */
    fun dispose() {}

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            @Suppress("UNUSED_PARAMETER")
            fun setEnableInternalTracer(enable: Boolean): Builder = this

            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            @Suppress("UNUSED_PARAMETER")
            @JvmStatic
            fun builder(applicationContext: Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        @Suppress("UNUSED_PARAMETER")
        fun setVideoEncoderFactory(factory: DefaultVideoEncoderFactory?): Builder = this

        @Suppress("UNUSED_PARAMETER")
        fun setVideoDecoderFactory(factory: DefaultVideoDecoderFactory?): Builder = this

        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    companion object {
        /** webrtc-java loads its natives by itself; nothing to set up. */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder() = Builder()
    }
}
