// Stand-in for Android's org.webrtc.TextureBufferImpl on the JVM: a reference-counted holder that
// runs its release callback; with no GL it cannot be read back (toI420 gives null) or cropped.
package org.webrtc

import android.graphics.Matrix
import android.os.Handler
import java.util.concurrent.atomic.AtomicInteger

@Suppress("UNUSED_PARAMETER")
class TextureBufferImpl(
    override val width: Int,
    override val height: Int,
    type: VideoFrame.TextureBuffer.Type,
    id: Int,
    override val transformMatrix: Matrix,
    toI420Handler: Handler?,
    yuvConverter: YuvConverter?,
    releaseCallback: Runnable?,
) : VideoFrame.TextureBuffer {
    override val textureId: Int = id
    private val onRelease = releaseCallback
    private val refs = AtomicInteger(1)

    override fun toI420(): VideoFrame.I420Buffer? = null

    override fun retain() {
        refs.incrementAndGet()
    }

    override fun release() {
        if (refs.decrementAndGet() == 0) onRelease?.run()
    }

    override fun cropAndScale(cropX: Int, cropY: Int, cropWidth: Int, cropHeight: Int, scaleWidth: Int, scaleHeight: Int): VideoFrame.Buffer =
        throw UnsupportedOperationException(GlUtil.NO_GL)
}
