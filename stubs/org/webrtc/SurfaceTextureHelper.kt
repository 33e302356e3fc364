// Stand-in for Android's org.webrtc.SurfaceTextureHelper on the JVM: the camera stand-in delivers
// I420 frames, not textures, so this is only the helper's thread (its Handler, started on first use).
package org.webrtc

import android.os.Handler
import android.os.HandlerThread

class SurfaceTextureHelper private constructor(private val threadName: String) {
    private var thread: HandlerThread? = null

    val handler: Handler by lazy {
        Handler(HandlerThread(threadName).also { it.start(); thread = it }.looper)
    }

    fun dispose() {
        thread?.quitSafely()
    }

    companion object {
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper(threadName)
    }
}
