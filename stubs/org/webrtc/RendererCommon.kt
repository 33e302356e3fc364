// Stand-in for Android's org.webrtc.RendererCommon on the JVM: the renderer events and scaling types
// SurfaceViewRenderer takes, and the matrix conversion the app's GL path calls.
package org.webrtc

import android.graphics.Matrix

object RendererCommon {
    interface RendererEvents {
        fun onFirstFrameRendered()

        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }

    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    /** The 3x3 android.graphics.Matrix as a column-major 4x4 GL matrix. */
    @JvmStatic
    fun convertMatrixFromAndroidGraphicsMatrix(matrix: Matrix): FloatArray {
        val v = FloatArray(9).also { matrix.getValues(it) }
        return floatArrayOf(
            v[0], v[3], 0f, v[6],
            v[1], v[4], 0f, v[7],
            0f, 0f, 1f, 0f,
            v[2], v[5], 0f, v[8],
        )
    }
}
