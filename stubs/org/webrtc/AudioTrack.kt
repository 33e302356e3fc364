// Stand-in for Android's org.webrtc.AudioTrack, handed on to webrtc-java's AudioTrack.
package org.webrtc

class AudioTrack internal constructor(native: dev.onvoid.webrtc.media.audio.AudioTrack) : MediaStreamTrack(native)
