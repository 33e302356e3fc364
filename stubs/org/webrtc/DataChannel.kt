// Stand-in for Android's org.webrtc.DataChannel, wrapping webrtc-java's RTCDataChannel (the app
// only receives it in an observer callback).
package org.webrtc

class DataChannel internal constructor(internal val native: dev.onvoid.webrtc.RTCDataChannel)
