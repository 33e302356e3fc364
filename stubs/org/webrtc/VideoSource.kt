// Stand-in for Android's org.webrtc.VideoSource, handed on to webrtc-java's CustomVideoSource:
// captured frames go through the app's VideoProcessor, if any, and are then copied into a
// NativeI420Buffer and pushed.
package org.webrtc

import dev.onvoid.webrtc.media.video.CustomVideoSource
import dev.onvoid.webrtc.media.video.NativeI420Buffer

class VideoSource internal constructor(internal val native: CustomVideoSource) {
    @Volatile
    private var processor: VideoProcessor? = null
    @Volatile
    private var disposed = false

    private val toNative = VideoSink { push(it) }

    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {
            processor?.onCapturerStarted(success)
        }

        override fun onCapturerStopped() {
            processor?.onCapturerStopped()
        }

        override fun onFrameCaptured(frame: VideoFrame) {
            val p = processor ?: return push(frame)
            val b = frame.buffer
            // The parameters keep the whole frame at full size and never drop it, whereas
            // Android's source fills them from its native adaptation.
            p.onFrameCaptured(
                frame,
                VideoProcessor.FrameAdaptationParameters(0, 0, b.width, b.height, b.width, b.height, frame.timestampNs, false),
            )
        }
    }

    /**
     * Unlike Android, neither processor is told that the capturer is already running, and the swap
     * takes no lock.
     */
    fun setVideoProcessor(newProcessor: VideoProcessor?) {
        processor?.setSink(null)
        processor = newProcessor
        newProcessor?.setSink(toNative)
    }

    fun dispose() {
        disposed = true
        setVideoProcessor(null)
        WebRtcJava.disposeQuietly { native.dispose() }
    }

    private fun push(frame: VideoFrame) {
        if (disposed) return
        val i420 = frame.buffer.toI420() ?: return
        try {
            val w = i420.width
            val h = i420.height
            val cw = (w + 1) / 2
            val ch = (h + 1) / 2
            val out = NativeI420Buffer.allocate(w, h)
            copyPlane(i420.dataY, i420.strideY, out.dataY, out.strideY, w, h)
            copyPlane(i420.dataU, i420.strideU, out.dataU, out.strideU, cw, ch)
            copyPlane(i420.dataV, i420.strideV, out.dataV, out.strideV, cw, ch)
            val nativeFrame = dev.onvoid.webrtc.media.video.VideoFrame(out, frame.rotation, frame.timestampNs)
            try {
                native.pushFrame(nativeFrame)
            } finally {
                nativeFrame.release()
            }
        } finally {
            i420.release()
        }
    }
}
