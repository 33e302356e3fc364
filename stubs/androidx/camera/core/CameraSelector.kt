// Stand-in for CameraX's CameraSelector (no camera here): the stand-in camera is the only camera.
package androidx.camera.core

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}
