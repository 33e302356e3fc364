// Stand-in for Android's org.webrtc.VideoProcessor: VideoSource passes each camera frame through it
// (with no adaptation requested) before handing the result on to webrtc-java.
package org.webrtc

interface VideoProcessor : CapturerObserver {
    class FrameAdaptationParameters(
        @JvmField val cropX: Int,
        @JvmField val cropY: Int,
        @JvmField val cropWidth: Int,
        @JvmField val cropHeight: Int,
        @JvmField val scaleWidth: Int,
        @JvmField val scaleHeight: Int,
        @JvmField val timestampNs: Long,
        @JvmField val drop: Boolean,
    )

    /**
     * This method is abstract here, unlike Android's default, which applies the parameters and
     * passes the adapted frame to onFrameCaptured(VideoFrame).
     */
    fun onFrameCaptured(frame: VideoFrame, parameters: FrameAdaptationParameters)

    fun setSink(sink: VideoSink?)

    companion object {
        @JvmStatic
        fun applyFrameAdaptationParameters(frame: VideoFrame, parameters: FrameAdaptationParameters): VideoFrame? {
            if (parameters.drop) return null
            val buffer = frame.buffer.cropAndScale(
                parameters.cropX, parameters.cropY, parameters.cropWidth, parameters.cropHeight,
                parameters.scaleWidth, parameters.scaleHeight,
            )
            return VideoFrame(buffer, frame.rotation, parameters.timestampNs)
        }
    }
}
