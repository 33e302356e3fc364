// Stand-in for CameraX's use cases (no camera here): Preview, ImageAnalysis and ImageCapture, fed by
// the camera stand-in (CameraFrame.kt) while ProcessCameraProvider has them bound.
package androidx.camera.core

import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

abstract class UseCase internal constructor() {
    /** The frame the camera sees while bound, and the lifecycle it is bound to; null when unbound. */
    @Volatile
    internal var frame: CameraFrame? = null
    @Volatile
    internal var owner: LifecycleOwner? = null
}

class Preview private constructor() : UseCase() {
    /** Here the camera hands the whole frame over (ARGB pixels), on the main thread when bound. */
    fun interface SurfaceProvider {
        fun showFrame(width: Int, height: Int, argb: IntArray)
    }

    @Volatile
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        show()
    }

    internal fun show() {
        val f = frame ?: return
        surfaceProvider?.showFrame(f.width, f.height, f.argb)
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    private var analyzer: Pair<Executor, Analyzer>? = null
    /** STRATEGY_KEEP_ONLY_LATEST: no new frame until the analyzer closes the one it has. */
    private val busy = AtomicBoolean(false)

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    /** Called on the camera thread at every frame tick. */
    internal fun tick() {
        val f = frame ?: return
        val (executor, a) = analyzer ?: return
        if (owner?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) != true) return
        if (!busy.compareAndSet(false, true)) return
        executor.execute { a.analyze(FrameProxy(f, jpeg = false) { busy.set(false) }) }
    }

    class Builder {
        fun setResolutionSelector(selector: ResolutionSelector) = this
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) = image.close()
        open fun onError(exception: ImageCaptureException) {}
    }

    /** A JPEG of the current frame, or onError when not bound; the callback runs on [executor]. */
    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        CameraFrame.thread.execute {
            val f = frame
            if (f == null) {
                executor.execute { callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "not bound", null)) }
            } else {
                val image = FrameProxy(f, jpeg = true)
                executor.execute { callback.onCaptureSuccess(image) }
            }
        }
    }

    class Builder {
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_INVALID_CAMERA = 4
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)
