// Stand-in for CameraX's ResolutionSelector and ResolutionStrategy (no camera here): accepted and
// ignored; the stand-in camera's frames keep the size of its image file.
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(boundSize: Size, fallbackRule: Int)

class ResolutionSelector private constructor() {
    class Builder {
        fun setResolutionStrategy(strategy: ResolutionStrategy) = this
        fun build() = ResolutionSelector()
    }
}
