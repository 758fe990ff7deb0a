// Stand-in for HMS ML Kit's MLFrame (not served): the image file to read.
package com.huawei.hms.mlsdk.common

import android.content.Context
import android.net.Uri
import java.io.File

class MLFrame private constructor(val file: File) {
    companion object {
        fun fromFilePath(context: Context, uri: Uri) = MLFrame(File(uri.path!!))
    }
}
