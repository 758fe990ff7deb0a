// Stand-in for HMS ML Kit's text analyzer (not served): the image's whole text as Debian's
// tesseract reads it.
package com.huawei.hms.mlsdk.text

import android.content.Context
import com.huawei.hmf.tasks.Task
import com.huawei.hms.mlsdk.common.MLFrame
import standin.tesseract

class MLTextAnalyzer private constructor() {
    class Factory(context: Context) {
        fun create() = MLTextAnalyzer()
    }

    fun asyncAnalyseFrame(frame: MLFrame): Task<MLText> = Task { MLText(tesseract(frame.file)) }

    fun stop() {}
}

class MLText(val stringValue: String)
