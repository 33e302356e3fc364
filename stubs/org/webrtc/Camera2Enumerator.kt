// Stand-in for Android's org.webrtc.Camera2Enumerator on the JVM: there is no camera, so it lists
// one back camera ("0") and one front camera ("1"), both served by the CameraVideoCapturer stand-in.
package org.webrtc

import android.content.Context

@Suppress("UNUSED_PARAMETER")
class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> = arrayOf(BACK, FRONT)

    fun isBackFacing(deviceName: String) = deviceName == BACK

    fun isFrontFacing(deviceName: String) = deviceName == FRONT

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer {
        require(deviceName == BACK || deviceName == FRONT) { "no camera $deviceName" }
        return CameraVideoCapturer()
    }

    private companion object {
        const val BACK = "0"
        const val FRONT = "1"
    }
}
