// Stand-in for Android's org.webrtc.EglBase on the JVM: webrtc-java needs no EGL, so this only
// carries the context object the app hands to the factories, the camera helper and the renderer.
package org.webrtc

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    fun release() {}

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}
