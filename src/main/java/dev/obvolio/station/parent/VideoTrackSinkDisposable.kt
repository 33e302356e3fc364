/*
 * Detaches the renderer from whatever track the state holds when dispose runs. A null track is
 * skipped, and removal errors are ignored.
 */
package dev.obvolio.station.parent

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

internal class VideoTrackSinkDisposable(
    private val scope: DisposableEffectScope,
    private val renderer: SurfaceViewRenderer,
    private val trackState: State<VideoTrack?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { trackState.value?.removeSink(renderer) }
    }
}
