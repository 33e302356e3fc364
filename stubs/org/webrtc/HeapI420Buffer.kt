// Part of the org.webrtc stand-ins handing the app's video on to webrtc-java: a plain I420 buffer
// in Java arrays (tightly packed planes) for frames between the camera, the app and webrtc-java.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger

internal class HeapI420Buffer(
    override val width: Int,
    override val height: Int,
    val y: ByteArray = ByteArray(width * height),
    val u: ByteArray = ByteArray(((width + 1) / 2) * ((height + 1) / 2)),
    val v: ByteArray = ByteArray(((width + 1) / 2) * ((height + 1) / 2)),
) : VideoFrame.I420Buffer {
    private val refs = AtomicInteger(1)
    val chromaWidth get() = (width + 1) / 2
    val chromaHeight get() = (height + 1) / 2

    override val dataY: ByteBuffer get() = ByteBuffer.wrap(y).slice()
    override val dataU: ByteBuffer get() = ByteBuffer.wrap(u).slice()
    override val dataV: ByteBuffer get() = ByteBuffer.wrap(v).slice()
    override val strideY get() = width
    override val strideU get() = chromaWidth
    override val strideV get() = chromaWidth

    override fun toI420(): VideoFrame.I420Buffer = apply { retain() }

    override fun retain() {
        refs.incrementAndGet()
    }

    /** The arrays are left to the garbage collector; the count only mirrors Android's contract. */
    override fun release() {
        refs.decrementAndGet()
    }

    /** Nearest-neighbour crop and scale. */
    override fun cropAndScale(cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int): VideoFrame.Buffer {
        val out = HeapI420Buffer(scaleWidth, scaleHeight)
        fun plane(src: ByteArray, srcStride: Int, dst: ByteArray, x0: Int, y0: Int, cw: Int, ch: Int, ow: Int, oh: Int) {
            for (oy in 0 until oh) {
                val sy = y0 + oy * ch / oh
                for (ox in 0 until ow) dst[oy * ow + ox] = src[sy * srcStride + x0 + ox * cw / ow]
            }
        }
        plane(y, width, out.y, cropX, cropY, cropWidth, cropHeight, scaleWidth, scaleHeight)
        val cw = maxOf(1, (cropWidth + 1) / 2)
        val ch = maxOf(1, (cropHeight + 1) / 2)
        plane(u, chromaWidth, out.u, cropX / 2, cropY / 2, cw, ch, out.chromaWidth, out.chromaHeight)
        plane(v, chromaWidth, out.v, cropX / 2, cropY / 2, cw, ch, out.chromaWidth, out.chromaHeight)
        return out
    }
}

/** Copies [rows] rows of [width] bytes from a strided plane into an array with [dstStride]. */
internal fun copyPlane(src: ByteBuffer, srcStride: Int, dst: ByteArray, dstStride: Int, width: Int, rows: Int) {
    val plane = src.duplicate()
    for (row in 0 until rows) {
        plane.position(row * srcStride)
        plane.get(dst, row * dstStride, width)
    }
}

/** Copies a strided plane into another strided plane (e.g. webrtc-java's NativeI420Buffer). */
internal fun copyPlane(src: ByteBuffer, srcStride: Int, dst: ByteBuffer, dstStride: Int, width: Int, rows: Int) {
    val from = src.duplicate()
    val to = dst.duplicate()
    for (row in 0 until rows) {
        from.limit(row * srcStride + width).position(row * srcStride)
        to.position(row * dstStride)
        to.put(from)
        from.limit(from.capacity())
    }
}
