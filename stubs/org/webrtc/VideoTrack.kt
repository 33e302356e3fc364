// Stand-in for Android's org.webrtc.VideoTrack, handed on to webrtc-java's VideoTrack: each frame
// webrtc-java gives a sink is copied into an I420 VideoFrame for the app's VideoSink. webrtc-java
// hands each sink its own reference to the frame, which must be released (else it leaks natively).
package org.webrtc

import dev.onvoid.webrtc.media.video.I420Buffer as NativeI420
import dev.onvoid.webrtc.media.video.VideoTrackSink

class VideoTrack internal constructor(private val video: dev.onvoid.webrtc.media.video.VideoTrack) : MediaStreamTrack(video) {
    private val sinks = HashMap<VideoSink, VideoTrackSink>()

    fun addSink(sink: VideoSink) {
        val adapter = VideoTrackSink { native ->
            val frame = try {
                VideoFrame(copy(native.buffer as? NativeI420 ?: native.buffer.toI420()), native.rotation, native.timestampNs)
            } finally {
                native.release()
            }
            try {
                sink.onFrame(frame)
            } finally {
                frame.release()
            }
        }
        synchronized(sinks) { sinks.put(sink, adapter) }?.let { video.removeSink(it) }
        video.addSink(adapter)
    }

    fun removeSink(sink: VideoSink) {
        synchronized(sinks) { sinks.remove(sink) }?.let { video.removeSink(it) }
    }

    private fun copy(src: NativeI420): HeapI420Buffer {
        val w = src.width
        val h = src.height
        val buffer = HeapI420Buffer(w, h)
        copyPlane(src.dataY, src.strideY, buffer.y, w, w, h)
        copyPlane(src.dataU, src.strideU, buffer.u, buffer.chromaWidth, buffer.chromaWidth, buffer.chromaHeight)
        copyPlane(src.dataV, src.strideV, buffer.v, buffer.chromaWidth, buffer.chromaWidth, buffer.chromaHeight)
        return buffer
    }
}
