// Stand-in for Android's org.webrtc.MediaStreamTrack, handed on to webrtc-java's MediaStreamTrack.
package org.webrtc

abstract class MediaStreamTrack internal constructor(internal val native: dev.onvoid.webrtc.media.MediaStreamTrack) {
    enum class MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

    fun id(): String = native.id

    fun kind(): String = native.kind

    /**
     * Always returns true, unlike Android, which returns the native call's result.
     */
    fun setEnabled(enable: Boolean): Boolean {
        native.isEnabled = enable
        return true
    }

    open fun dispose() = WebRtcJava.disposeQuietly { native.dispose() }
}
