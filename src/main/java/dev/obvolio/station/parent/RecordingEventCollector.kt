/*
 * Collects StreamRecorder events and shows a short toast on the activity for each one, with its
 * own string resource for saved, max-reached and failed.
 */
package dev.obvolio.station.parent

import android.widget.Toast
import dev.obvolio.station.R
import kotlinx.coroutines.flow.FlowCollector

internal class RecordingEventCollector(private val activity: ParentActivity) : FlowCollector<StreamRecorder.Event> {
    override suspend fun emit(event: StreamRecorder.Event) {
        // The when has no else branch, so adding an Event value without a case here stops
        // compiling.
        val msg = when (event) {
            StreamRecorder.Event.SAVED -> R.string.parent_video_saved
            StreamRecorder.Event.MAX_REACHED -> R.string.parent_recording_max
            StreamRecorder.Event.FAILED -> R.string.parent_video_failed
        }
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
    }
}
