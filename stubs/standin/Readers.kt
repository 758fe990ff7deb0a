// The real work behind the ML Kit and HMS stand-ins: barcodes decoded by ZXing, text read by
// Debian's tesseract (Chinese and Latin).
package standin

import android.graphics.Bitmap
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.io.File
import java.io.IOException

/** Every code in the bitmap; none gives an empty list. */
fun decodeAll(bitmap: Bitmap): List<String> {
    val w = bitmap.width
    val h = bitmap.height
    val pixels = IntArray(w * h)
    bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
    val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(w, h, pixels)))
    return try {
        GenericMultipleBarcodeReader(MultiFormatReader())
            .decodeMultiple(image, mapOf(DecodeHintType.TRY_HARDER to true))
            .map { it.text }
    } catch (_: NotFoundException) {
        emptyList()
    }
}

/** tesseract's output for the image, plain text or, with "tsv", one row a page, block, line and word. */
fun tesseract(file: File, vararg format: String): String {
    val process = ProcessBuilder(listOf("tesseract", file.path, "stdout", "-l", "chi_sim+eng") + format)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    val out = process.inputStream.bufferedReader().readText()
    val code = process.waitFor()
    if (code != 0) throw IOException("tesseract exited with $code on $file")
    return out
}
