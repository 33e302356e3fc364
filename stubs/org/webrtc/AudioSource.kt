// Stand-in for Android's org.webrtc.AudioSource, wrapping webrtc-java's AudioTrackSource. The
// microphone is a stand-in too: a thread pushes a silent 10 ms PCM frame into webrtc-java's
// CustomAudioSource while the source lives, so audio RTP flows as from a quiet room.
package org.webrtc

import dev.onvoid.webrtc.media.audio.AudioTrackSource
import dev.onvoid.webrtc.media.audio.CustomAudioSource

class AudioSource internal constructor(internal val native: AudioTrackSource) {
    private val microphone = (native as? CustomAudioSource)?.let { source ->
        Thread({
            val frame = ByteArray(SAMPLE_RATE / 100 * 2)
            try {
                while (true) {
                    source.pushAudio(frame, 16, SAMPLE_RATE, 1, SAMPLE_RATE / 100)
                    Thread.sleep(10)
                }
            } catch (_: InterruptedException) {
            }
        }, "microphone-stand-in").apply { isDaemon = true; start() }
    }

    /** Stops the microphone; webrtc-java frees the source with its last track. */
    fun dispose() {
        microphone?.interrupt()
    }

    private companion object {
        const val SAMPLE_RATE = 48_000
    }
}
