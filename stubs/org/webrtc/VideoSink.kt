// Stand-in for Android's org.webrtc.VideoSink: receives the I420 frames VideoTrack copies out of
// webrtc-java, and those the app's processor hands to VideoSource.
package org.webrtc

fun interface VideoSink {
    fun onFrame(frame: VideoFrame)
}
