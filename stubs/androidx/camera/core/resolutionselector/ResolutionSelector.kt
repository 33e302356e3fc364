// Stand-in for CameraX's ResolutionSelector and ResolutionStrategy (no camera here): accepted and
// ignored; the stand-in camera's frames keep the size of its image file.
package androidx.camera.core.resolutionselector

import android.util.Size

class ResolutionStrategy(boundSize: Size, fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 3
    }
}

class ResolutionSelector private constructor() {
    class Builder {
        fun setResolutionStrategy(strategy: ResolutionStrategy) = this
        fun build() = ResolutionSelector()
    }
}
