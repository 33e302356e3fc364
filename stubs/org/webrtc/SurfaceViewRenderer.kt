// Stand-in for Android's org.webrtc.SurfaceViewRenderer on the JVM: a plain android.view.View and
// VideoSink for the I420 frames webrtc-java delivers (via VideoTrack). It keeps the latest frame,
// converts it to an ARGB Bitmap, draws that scaled into its bounds, and hands a Bitmap of the next
// frame to each frame listener (once, as EglRenderer does).
package org.webrtc

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class SurfaceViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs), VideoSink {
    private val lock = Any()
    private var events: RendererCommon.RendererEvents? = null
    private var latest: VideoFrame? = null
    private var latestBitmap: Bitmap? = null
    private val listeners = ArrayList<Pair<EglRenderer.FrameListener, Float>>()
    private var released = true
    private var mirror = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT
    private var rendered = false
    private var lastSize = Triple(0, 0, -1)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)

    @Suppress("UNUSED_PARAMETER")
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        synchronized(lock) {
            events = rendererEvents
            released = false
            rendered = false
        }
    }

    fun release() {
        synchronized(lock) {
            released = true
            events = null
            latest?.release()
            latest = null
            latestBitmap = null
            listeners.clear()
        }
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
        postInvalidate()
    }

    fun setScalingType(scalingType: RendererCommon.ScalingType) {
        this.scalingType = scalingType
        postInvalidate()
    }

    /** Scaling is done in onDraw; there is no hardware scaler to switch. */
    @Suppress("UNUSED_PARAMETER")
    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float) {
        synchronized(lock) { listeners += listener to scale }
    }

    fun removeFrameListener(listener: EglRenderer.FrameListener) {
        synchronized(lock) { listeners.removeAll { it.first == listener } }
    }

    override fun onFrame(frame: VideoFrame) {
        val waiting: List<Pair<EglRenderer.FrameListener, Float>>
        val sink: RendererCommon.RendererEvents?
        val first: Boolean
        val resized: Boolean
        val size = Triple(frame.rotatedWidth, frame.rotatedHeight, frame.rotation)
        synchronized(lock) {
            if (released) return
            frame.retain()
            latest?.release()
            latest = frame
            latestBitmap = null
            waiting = listeners.toList()
            listeners.clear()
            sink = events
            first = !rendered
            rendered = true
            resized = size != lastSize
            lastSize = size
        }
        if (resized) sink?.onFrameResolutionChanged(frame.buffer.width, frame.buffer.height, frame.rotation)
        // This fires as the first frame arrives, before anything is drawn, whereas Android's
        // EglRenderer reports it once the frame is rendered.
        if (first) sink?.onFirstFrameRendered()
        if (waiting.isNotEmpty()) {
            // Listener bitmaps are converted on the CPU, on the thread that delivers the frame,
            // not read back from GL on a render thread.
            val bitmap = currentBitmap()
            for ((listener, scale) in waiting) {
                val scaled = if (bitmap == null || scale == 1f) bitmap else Bitmap.createScaledBitmap(
                    bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true,
                )
                listener.onFrame(scaled)
            }
        }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = currentBitmap() ?: return
        // Every type but SCALE_ASPECT_FILL is drawn as fit, so Android's SCALE_ASPECT_BALANCED,
        // which lies between fit and fill, is not reproduced.
        val fit = scalingType != RendererCommon.ScalingType.SCALE_ASPECT_FILL
        val sx = width.toFloat() / bitmap.width
        val sy = height.toFloat() / bitmap.height
        val s = if (fit) minOf(sx, sy) else maxOf(sx, sy)
        val w = bitmap.width * s
        val h = bitmap.height * s
        val dst = RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2)
        canvas.save()
        if (mirror) canvas.scale(-1f, 1f, width / 2f, 0f)
        canvas.drawBitmap(bitmap, null, dst, paint)
        canvas.restore()
    }

    /** The latest frame as an upright ARGB Bitmap, converted once per frame on first need. */
    private fun currentBitmap(): Bitmap? = synchronized(lock) {
        latestBitmap ?: latest?.let { toBitmap(it) }?.also { latestBitmap = it }
    }

    private companion object {
        /** BT.601 I420 to ARGB, applying the frame's rotation. */
        fun toBitmap(frame: VideoFrame): Bitmap? {
            // A buffer with no I420 form, such as TextureBufferImpl's, gives null, so nothing is
            // drawn and listeners get null, where Android renders the texture.
            val i420 = frame.buffer.toI420() ?: return null
            try {
                val w = i420.width
                val h = i420.height
                val cw = (w + 1) / 2
                val ch = (h + 1) / 2
                val y = ByteArray(w * h).also { copyPlane(i420.dataY, i420.strideY, it, w, w, h) }
                val u = ByteArray(cw * ch).also { copyPlane(i420.dataU, i420.strideU, it, cw, cw, ch) }
                val v = ByteArray(cw * ch).also { copyPlane(i420.dataV, i420.strideV, it, cw, cw, ch) }
                val rotation = ((frame.rotation % 360) + 360) % 360
                val ow = if (rotation % 180 == 0) w else h
                val oh = if (rotation % 180 == 0) h else w
                val pixels = IntArray(ow * oh)
                for (oy in 0 until oh) for (ox in 0 until ow) {
                    val sx: Int
                    val sy: Int
                    when (rotation) {
                        90 -> { sx = oy; sy = h - 1 - ox }
                        180 -> { sx = w - 1 - ox; sy = h - 1 - oy }
                        270 -> { sx = w - 1 - oy; sy = ox }
                        else -> { sx = ox; sy = oy }
                    }
                    val c = 298 * ((y[sy * w + sx].toInt() and 0xff) - 16)
                    val d = (u[(sy / 2) * cw + sx / 2].toInt() and 0xff) - 128
                    val e = (v[(sy / 2) * cw + sx / 2].toInt() and 0xff) - 128
                    val r = ((c + 409 * e + 128) shr 8).coerceIn(0, 255)
                    val g = ((c - 100 * d - 208 * e + 128) shr 8).coerceIn(0, 255)
                    val b = ((c + 516 * d + 128) shr 8).coerceIn(0, 255)
                    pixels[oy * ow + ox] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
                return Bitmap.createBitmap(pixels, ow, oh, Bitmap.Config.ARGB_8888)
            } finally {
                i420.release()
            }
        }
    }
}
