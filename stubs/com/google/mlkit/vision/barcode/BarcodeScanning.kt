// Stand-in for ML Kit's barcode scanner (its decoder is a native Android library and needs
// Google services): every code in the image, decoded by ZXing.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import standin.decodeAll

object BarcodeScanning {
    fun getClient() = BarcodeScanner()
}

class BarcodeScanner {
    fun process(image: InputImage): Task<List<Barcode>> = Task { decodeAll(image.bitmap).map { Barcode(it) } }
    fun close() {}
}
