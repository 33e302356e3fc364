// Stand-in for Android's org.webrtc.CameraVideoCapturer on the JVM: a pretend camera whose frames,
// at the asked size and rate on a background thread, come from the image file named by the system
// property `obvolio.camera.image` (read with javax.imageio, scaled to the asked size), or else are
// a moving test pattern. They reach the CapturerObserver as I420 VideoFrames, and VideoSource hands
// them on to webrtc-java.
package org.webrtc

import android.content.Context
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class CameraVideoCapturer internal constructor() {
    /** Only a type for Camera2Enumerator.createCapturer's optional handler; no events are sent. */
    interface CameraEventsHandler

    private var observer: CapturerObserver? = null
    private var thread: Thread? = null
    @Volatile
    private var running = false

    @Suppress("UNUSED_PARAMETER")
    fun initialize(surfaceTextureHelper: SurfaceTextureHelper?, applicationContext: Context?, capturerObserver: CapturerObserver) {
        observer = capturerObserver
    }

    @Synchronized
    fun startCapture(width: Int, height: Int, framerate: Int) {
        val target = checkNotNull(observer) { "initialize() first" }
        stopCapture()
        val image = System.getProperty("obvolio.camera.image")?.takeIf { it.isNotBlank() }?.let { loadImage(File(it), width, height) }
        val periodNs = 1_000_000_000L / framerate.coerceIn(1, 120)
        running = true
        thread = Thread({
            target.onCapturerStarted(true)
            var next = System.nanoTime()
            var index = 0
            while (running) {
                val frame = VideoFrame(image ?: pattern(width, height, index++), 0, System.nanoTime())
                target.onFrameCaptured(frame)
                frame.release()
                next += periodNs
                val waitNs = next - System.nanoTime()
                if (waitNs > 0) {
                    try {
                        Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
                    } catch (e: InterruptedException) {
                        break
                    }
                } else {
                    next = System.nanoTime()
                }
            }
            target.onCapturerStopped()
        }, "camera-stand-in").apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stopCapture() {
        val t = thread ?: return
        running = false
        t.interrupt()
        t.join()
        thread = null
    }

    fun dispose() = stopCapture()

    private companion object {
        /** The image scaled to width x height, as one I420 buffer every frame shares (nobody writes to it). */
        fun loadImage(file: File, width: Int, height: Int): HeapI420Buffer {
            val source = ImageIO.read(file) ?: error("not an image: $file")
            val rgb = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
            rgb.createGraphics().apply {
                setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                drawImage(source, 0, 0, width, height, null)
                dispose()
            }
            val out = HeapI420Buffer(width, height)
            for (y in 0 until height) for (x in 0 until width) {
                val p = rgb.getRGB(x, y)
                val r = p shr 16 and 0xff
                val g = p shr 8 and 0xff
                val b = p and 0xff
                out.y[y * width + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (x % 2 == 0 && y % 2 == 0) {
                    val i = (y / 2) * out.chromaWidth + x / 2
                    out.u[i] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    out.v[i] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
            return out
        }

        /** A grey ramp with a red square that moves across it, one step per frame. */
        fun pattern(width: Int, height: Int, index: Int): HeapI420Buffer {
            val out = HeapI420Buffer(width, height)
            val size = maxOf(2, height / 4)
            val left = (index * 8) % maxOf(1, width - size)
            val top = (height - size) / 2
            for (y in 0 until height) for (x in 0 until width) {
                val inBox = x in left until left + size && y in top until top + size
                out.y[y * width + x] = (if (inBox) 82 else 16 + 219 * x / maxOf(1, width - 1)).toByte()
            }
            for (y in 0 until out.chromaHeight) for (x in 0 until out.chromaWidth) {
                val inBox = 2 * x in left until left + size && 2 * y in top until top + size
                out.u[y * out.chromaWidth + x] = (if (inBox) 90 else 128).toByte()
                out.v[y * out.chromaWidth + x] = (if (inBox) 240 else 128).toByte()
            }
            return out
        }
    }
}
