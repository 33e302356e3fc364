// Shared plumbing for the org.webrtc stand-ins that hand the app's calls on to webrtc-java
// (dev.onvoid.webrtc): the native factories, disposal and the loopback candidate rewrite.
package org.webrtc

import dev.onvoid.webrtc.PortAllocatorConfig
import dev.onvoid.webrtc.media.audio.AudioDeviceModule
import dev.onvoid.webrtc.media.audio.AudioLayer
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

internal object WebRtcJava {
    /**
     * One native factory per kind per JVM, never freed. The sending side (local camera and
     * microphone tracks) uses the dummy audio device (AudioSource feeds the microphone); the receiving
     * side uses the headless one, which plays nothing.
     */
    val sender: dev.onvoid.webrtc.PeerConnectionFactory by lazy {
        dev.onvoid.webrtc.PeerConnectionFactory(AudioDeviceModule(AudioLayer.kDummyAudio))
    }
    val receiver: dev.onvoid.webrtc.PeerConnectionFactory by lazy {
        dev.onvoid.webrtc.PeerConnectionFactory(HeadlessAudioDeviceModule())
    }

    /** Runs a native dispose; a native object still referenced elsewhere is left to its holder. */
    fun disposeQuietly(dispose: () -> Unit) {
        try {
            dispose()
        } catch (e: Error) {
            if (e.message?.contains("was not deleted") != true) throw e
        }
    }

    /**
     * When `obvolio.lanHost` is set, sockets bind the any-address and only UDP IPv4 host
     * candidates are exchanged, their address rewritten to that host (for example 127.0.0.1, which
     * webrtc-java never offers on its own).
     */
    val lanHost: String? get() = System.getProperty("obvolio.lanHost")?.takeIf { it.isNotBlank() }

    fun portAllocator(): PortAllocatorConfig? = lanHost?.let {
        PortAllocatorConfig(0, 0, PortAllocatorConfig.PORTALLOCATOR_DISABLE_ADAPTER_ENUMERATION or
            PortAllocatorConfig.PORTALLOCATOR_DISABLE_TCP)
    }

    /** The candidate line to use, rewritten for lanHost, or null to drop it. */
    fun candidateSdp(sdp: String): String? {
        val host = lanHost ?: return sdp
        // candidate:<foundation> <component> <protocol> <priority> <address> <port> typ <type> ...
        val parts = sdp.split(' ').toMutableList()
        if (parts.size < 8 || !parts[2].equals("udp", ignoreCase = true) || parts[7] != "host") return null
        if (!parts[4].matches(Regex("""\d+\.\d+\.\d+\.\d+"""))) return null
        parts[4] = host
        return parts.joinToString(" ")
    }
}
