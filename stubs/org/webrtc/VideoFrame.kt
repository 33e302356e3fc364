// Stand-in for Android's org.webrtc.VideoFrame on the JVM. Frames here are I420 (HeapI420Buffer),
// copied to and from webrtc-java's NativeI420Buffer by VideoSource and VideoTrack; TextureBuffer
// exists only for the app's GL path, which never sees a texture frame here.
package org.webrtc

import android.graphics.Matrix
import java.nio.ByteBuffer

class VideoFrame(val buffer: Buffer, val rotation: Int, val timestampNs: Long) {
    val rotatedWidth: Int
        get() = if (rotation % 180 == 0) buffer.width else buffer.height

    val rotatedHeight: Int
        get() = if (rotation % 180 == 0) buffer.height else buffer.width

    fun retain() = buffer.retain()

    fun release() = buffer.release()

    interface Buffer {
        val width: Int
        val height: Int

        fun toI420(): I420Buffer?

        fun retain()

        fun release()

        fun cropAndScale(cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int): Buffer
    }

    interface I420Buffer : Buffer {
        val dataY: ByteBuffer
        val dataU: ByteBuffer
        val dataV: ByteBuffer
        val strideY: Int
        val strideU: Int
        val strideV: Int
    }

    interface TextureBuffer : Buffer {
        enum class Type { RGB }

        val textureId: Int
        val transformMatrix: Matrix
    }
}
