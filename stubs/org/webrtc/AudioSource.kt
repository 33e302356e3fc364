// Stand-in for Android's org.webrtc.AudioSource, wrapping webrtc-java's AudioTrackSource; on the
// sending-side factory its "microphone" is webrtc-java's dummy audio device, i.e. silence.
package org.webrtc

import dev.onvoid.webrtc.media.audio.AudioTrackSource

class AudioSource internal constructor(internal val native: AudioTrackSource) {
    /** webrtc-java frees the source with its last track; nothing to do here. */
    fun dispose() {}
}
