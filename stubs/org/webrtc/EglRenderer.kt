// Stand-in for Android's org.webrtc.EglRenderer on the JVM: only its FrameListener, through which
// SurfaceViewRenderer hands out a Bitmap of a received frame.
package org.webrtc

import android.graphics.Bitmap

class EglRenderer private constructor() {
    fun interface FrameListener {
        fun onFrame(frame: Bitmap?)
    }
}
