// Stand-in for Android's org.webrtc.GlShader on the JVM: there is no GL context to compile a
// program in, so constructing one fails (the app's GL path is never reached: frames are not textures).
package org.webrtc

import java.nio.FloatBuffer

@Suppress("UNUSED_PARAMETER")
class GlShader(vertexSource: String, fragmentSource: String) {
    init {
        throw UnsupportedOperationException(GlUtil.NO_GL)
    }

    fun useProgram() {}

    fun setVertexAttribArray(label: String, dimension: Int, buffer: FloatBuffer?) {}

    fun getUniformLocation(label: String): Int = -1

    fun release() {}
}
