// Stand-in for Android's org.webrtc.GlTextureFrameBuffer on the JVM: there is no GL, so allocating
// the texture fails (the app's GL path is never reached: frames are not textures).
package org.webrtc

@Suppress("UNUSED_PARAMETER")
class GlTextureFrameBuffer(pixelFormat: Int) {
    val frameBufferId: Int = 0
    val textureId: Int = 0

    fun setSize(width: Int, height: Int): Unit = throw UnsupportedOperationException(GlUtil.NO_GL)

    fun release() {}
}
