// Stand-in for ML Kit's InputImage (ML Kit's engine is native Android code and can't run here): keeps
// the picture as a ZXing luminance source for the barcode scanner stand-in. QR finding doesn't depend
// on orientation, so the rotation is not applied.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.media.Image
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource

class InputImage private constructor(internal val luminance: LuminanceSource) {
    companion object {
        /** From the Y plane (plane 0) of a YUV camera frame. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer.duplicate()
            val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val rows = data.size / plane.rowStride
            return InputImage(PlanarYUVLuminanceSource(data, plane.rowStride, rows, 0, 0, image.width, image.height, false))
        }

        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            return InputImage(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))
        }
    }
}
