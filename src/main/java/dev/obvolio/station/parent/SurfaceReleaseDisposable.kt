package dev.obvolio.station.parent

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import org.webrtc.SurfaceViewRenderer

// Clears the holder's reference if it still points to this renderer, then releases the renderer.
internal class SurfaceReleaseDisposable(
    private val holder: RenderHolder,
    private val renderer: SurfaceViewRenderer,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult  {
    override fun dispose() {
        // If a newer renderer was already stored, the compare-and-set leaves it in the holder.
        holder.renderer.compareAndSet(renderer, null)
        // Release runs either way, and any exception it throws is swallowed.
        runCatching { renderer.release() }
    }
}
