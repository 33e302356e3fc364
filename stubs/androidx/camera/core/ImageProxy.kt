// Stand-in for CameraX's ImageProxy and ImageInfo (no camera here): the members the QR scanner reads
// from a frame delivered by the camera stand-in (see CameraFrame.kt).
package androidx.camera.core

import android.media.Image
import java.nio.ByteBuffer

interface ImageProxy : AutoCloseable {
    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
    }

    val planes: Array<PlaneProxy>
    val width: Int
    val height: Int
    val imageInfo: ImageInfo

    @ExperimentalGetImage
    val image: Image?

    override fun close()
}

interface ImageInfo {
    val rotationDegrees: Int
}
