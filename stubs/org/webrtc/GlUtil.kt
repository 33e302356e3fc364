// Stand-in for Android's org.webrtc.GlUtil on the JVM (no GL here; frames are never textures):
// just the two helpers the app's night-vision GL path calls.
package org.webrtc

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

object GlUtil {
    @JvmStatic
    fun createFloatBuffer(coords: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(coords.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(coords)
            position(0)
        }

    /** There is no GL context whose errors could be checked. */
    @Suppress("UNUSED_PARAMETER")
    @JvmStatic
    fun checkNoGLES2Error(msg: String) {}

    internal const val NO_GL = "No GL on the JVM: frames here are I420, never textures"
}
