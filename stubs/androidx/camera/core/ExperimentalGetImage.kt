// Stand-in for CameraX's ExperimentalGetImage opt-in marker (no camera here).
package androidx.camera.core

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage
