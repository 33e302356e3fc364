// Stand-in for CameraX's ProcessCameraProvider (no camera here): binds use cases to the camera
// stand-in (androidx/camera/core/CameraFrame.kt). While bound, the image analyzer gets a frame every
// 100 ms (lifecycle at least STARTED), the preview shows the frame and a capture takes a JPEG of it.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraFrame
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val bound = LinkedHashSet<UseCase>()

    init {
        CameraFrame.thread.scheduleAtFixedRate({
            synchronized(bound) { bound.filterIsInstance<ImageAnalysis>() }.forEach { it.tick() }
        }, 100, 100, TimeUnit.MILLISECONDS)
    }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        val frame = CameraFrame.current()
        synchronized(bound) {
            useCases.forEach {
                it.owner = lifecycleOwner
                it.frame = frame
                bound += it
            }
        }
        useCases.filterIsInstance<Preview>().forEach { it.show() }
    }

    fun unbindAll() {
        synchronized(bound) {
            bound.forEach {
                it.frame = null
                it.owner = null
            }
            bound.clear()
        }
    }

    companion object {
        private val instance by lazy { ProcessCameraProvider() }

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            CallbackToFutureAdapter.getFuture { it.set(instance); "ProcessCameraProvider" }
    }
}
