// Stand-in for ML Kit's InputImage (needs Google services): an image file and its pixels.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class InputImage private constructor(val file: File, val bitmap: Bitmap) {
    companion object {
        /** Throws IOException when the file can't be read as an image. */
        fun fromFilePath(context: Context, uri: Uri): InputImage {
            val file = File(uri.path ?: throw IOException("no path in $uri"))
            if (!file.canRead()) throw FileNotFoundException("can't read $file")
            val bitmap = BitmapFactory.decodeFile(file.path) ?: throw IOException("can't read $file")
            return InputImage(file, bitmap)
        }
    }
}
