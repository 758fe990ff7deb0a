// Stand-in for HMS Scan Kit's ScanUtil (not served): every code in the bitmap, decoded by ZXing.
package com.huawei.hms.hmsscankit

import android.content.Context
import android.graphics.Bitmap
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import standin.decodeAll

object ScanUtil {
    fun decodeWithBitmap(context: Context, bitmap: Bitmap, options: HmsScanAnalyzerOptions): Array<HmsScan> =
        decodeAll(bitmap).map { HmsScan(it) }.toTypedArray()
}
