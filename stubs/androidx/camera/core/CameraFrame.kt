// Stand-in for the camera device behind CameraX (there is no camera here): every frame is the image
// file named by the system property `obvolio.camera.image` (read with javax.imageio, as the WebRTC
// camera stand-in does), or else a plain grey 640x480 frame. It gives a Y plane for analysis and
// JPEG bytes (javax.imageio) for capture, and owns the one camera thread.
package androidx.camera.core

import android.media.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import javax.imageio.ImageIO

internal class CameraFrame(val image: BufferedImage) {
    val width get() = image.width
    val height get() = image.height

    /** ARGB pixels, row by row. */
    val argb: IntArray by lazy { image.getRGB(0, 0, width, height, null, 0, width) }

    /** The Y (luma) plane, BT.601, one byte a pixel, rowStride = width. */
    val luma: ByteArray by lazy {
        ByteArray(argb.size) { i ->
            val p = argb[i]
            val y = (66 * (p shr 16 and 0xff) + 129 * (p shr 8 and 0xff) + 25 * (p and 0xff) + 128 shr 8) + 16
            y.toByte()
        }
    }

    val jpeg: ByteArray by lazy {
        val rgb = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        rgb.setRGB(0, 0, width, height, argb, 0, width)
        ByteArrayOutputStream().also { ImageIO.write(rgb, "jpg", it) }.toByteArray()
    }

    companion object {
        /** The camera's own thread: frame ticks and captures run here. */
        val thread: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "camerax-stand-in").apply { isDaemon = true }
        }

        /** What the camera sees now. */
        fun current(): CameraFrame {
            val path = System.getProperty("obvolio.camera.image")?.takeIf { it.isNotBlank() }
            val image = path?.let { ImageIO.read(File(it)) ?: error("not an image: $it") }
                ?: BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB).apply {
                    createGraphics().apply { color = java.awt.Color.GRAY; fillRect(0, 0, 640, 480); dispose() }
                }
            return CameraFrame(image)
        }
    }
}

/** One delivered frame: a Y plane (analysis, with a media Image) or JPEG bytes (capture). */
internal class FrameProxy(
    private val frame: CameraFrame,
    jpeg: Boolean,
    private val onClose: () -> Unit = {},
) : ImageProxy {
    private val bytes = if (jpeg) frame.jpeg else frame.luma
    private val plane = object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
        override val rowStride = if (jpeg) 0 else frame.width
    }
    override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(plane)
    override val width get() = frame.width
    override val height get() = frame.height
    override val imageInfo = object : ImageInfo {
        override val rotationDegrees = 0
    }

    @ExperimentalGetImage
    override val image: Image? = if (jpeg) null else YImage(frame.width, frame.height, bytes)

    override fun close() = onClose()

    /** android.media.Image over the Y plane only (what ML Kit's stand-in reads). */
    private class YImage(private val w: Int, private val h: Int, private val y: ByteArray) : Image() {
        private val plane = object : Plane() {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        }
        override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf(plane)
        override fun close() {}
    }
}
