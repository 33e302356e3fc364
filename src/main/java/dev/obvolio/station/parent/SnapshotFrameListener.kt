/*
 * Takes one rendered frame from a WebRTC renderer, saves it through the activity and shows a
 * success or failure toast, all on the UI thread.
 */
package dev.obvolio.station.parent

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import dev.obvolio.station.R
import org.webrtc.EglRenderer
import org.webrtc.SurfaceViewRenderer

internal class SnapshotFrameListener(
    private val activity: ParentActivity,
    private val context: Context,
    private val renderer: SurfaceViewRenderer,
) : EglRenderer.FrameListener {
    override fun onFrame(bitmap: Bitmap?) {
        activity.runOnUiThread {
            // Detaching first makes this a one-shot capture; any exception from removal is
            // ignored.
            runCatching { renderer.removeFrameListener(this) }
            // A null bitmap goes straight to the failure message without calling saveSnapshot.
            val msg = if (bitmap != null && activity.saveSnapshot(bitmap)) R.string.parent_photo_saved else R.string.parent_photo_failed
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
