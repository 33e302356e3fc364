// Stand-in for Android's org.webrtc.MediaStream, wrapping webrtc-java's MediaStream (the app only
// receives it in observer callbacks).
package org.webrtc

class MediaStream internal constructor(internal val native: dev.onvoid.webrtc.media.MediaStream)
