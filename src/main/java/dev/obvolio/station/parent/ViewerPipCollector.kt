package dev.obvolio.station.parent

import android.os.Build
import kotlinx.coroutines.flow.FlowCollector

/**
 * Flow collector that re-applies the PiP params whenever new video
 * dimensions are emitted; null dimensions are ignored.
 */
internal class ViewerPipCollector(
    private val activity: ParentActivity,
    private val controller: ParentController,
) : FlowCollector<Pair<Int, Int>?> {
    override suspend fun emit(dims: Pair<Int, Int>?) {
        // setPictureInPictureParams exists only from API 26 (O).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        if (dims == null) return
        // Any exception is swallowed so collection keeps going.
        runCatching { activity.setPictureInPictureParams(activity.pipParams(controller)) }
    }
}
