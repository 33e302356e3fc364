// Stand-in for ML Kit barcode scanning (ML Kit's engine is native Android code and can't run here):
// BarcodeScanning.getClient gives a scanner that hands each InputImage on to ZXing and answers with a
// completed play-services Task. It reads QR codes only.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import java.io.Closeable

class BarcodeScannerOptions private constructor(internal val formats: Set<Int>) {
    class Builder {
        private var formats = setOf<Int>()

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = setOf(format) + moreFormats.toSet() }

        fun build() = BarcodeScannerOptions(formats)
    }
}

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = object : BarcodeScanner {
        @Volatile
        private var closed = false

        override fun process(image: InputImage): Task<List<Barcode>> {
            if (closed) return Tasks.forException(IllegalStateException("BarcodeScanner is closed"))
            if (Barcode.FORMAT_QR_CODE !in options.formats) return Tasks.forResult(emptyList())
            val reader = MultiFormatReader().apply {
                setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true))
            }
            return try {
                Tasks.forResult(listOf(Barcode(reader.decodeWithState(BinaryBitmap(HybridBinarizer(image.luminance))).text)))
            } catch (_: ReaderException) {
                Tasks.forResult(emptyList())
            }
        }

        override fun close() {
            closed = true
        }
    }
}
