// Stand-in for Android's org.webrtc.GlRectDrawer on the JVM: there is no GL, so drawing fails (the
// app's GL path is never reached: frames are not textures).
package org.webrtc

class GlRectDrawer {
    @Suppress("UNUSED_PARAMETER")
    fun drawOes(
        oesTextureId: Int, texMatrix: FloatArray, frameWidth: Int, frameHeight: Int,
        viewportX: Int, viewportY: Int, viewportWidth: Int, viewportHeight: Int,
    ): Unit = throw UnsupportedOperationException(GlUtil.NO_GL)

    fun release() {}
}
