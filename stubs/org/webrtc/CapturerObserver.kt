// Stand-in for Android's org.webrtc.CapturerObserver: the camera stand-in delivers its frames to
// it, and VideoSource hands them on to webrtc-java.
package org.webrtc

interface CapturerObserver {
    fun onCapturerStarted(success: Boolean)

    fun onCapturerStopped()

    fun onFrameCaptured(frame: VideoFrame)
}
