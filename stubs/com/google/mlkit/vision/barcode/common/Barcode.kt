// Stand-in for ML Kit's Barcode (ML Kit's engine is native Android code and can't run here): one code
// found by the barcode scanner stand-in, which reads QR codes only.
package com.google.mlkit.vision.barcode.common

class Barcode internal constructor(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
