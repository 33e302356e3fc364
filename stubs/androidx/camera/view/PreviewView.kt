// Stand-in for CameraX's PreviewView (no camera here): a plain View that draws the camera
// stand-in's current frame, scaled to fill and centred.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    private var frame: Bitmap? = null

    val surfaceProvider = Preview.SurfaceProvider { width, height, argb ->
        frame = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val f = frame ?: return
        val scale = maxOf(width.toFloat() / f.width, height.toFloat() / f.height)
        val w = f.width * scale
        val h = f.height * scale
        canvas.drawBitmap(f, null, RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null)
    }
}
