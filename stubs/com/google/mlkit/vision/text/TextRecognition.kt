// Stand-in for ML Kit's Chinese text recognizer (not served, needs Google services): the image's
// blocks and lines as Debian's tesseract reads them, each line with its bounding box.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import standin.tesseract

object TextRecognition {
    fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer {
    /** Lines are tesseract's rows of level 4, their text the words (level 5) that they hold. */
    fun process(image: InputImage): Task<Text> = Task {
        val boxes = LinkedHashMap<List<String>, Rect>()
        val words = HashMap<List<String>, MutableList<String>>()
        for (row in tesseract(image.file, "tsv").lines().drop(1)) {
            val cells = row.split('\t')
            if (cells.size < 12) continue
            val line = cells.subList(1, 5)
            val (left, top, width, height) = cells.subList(6, 10).map { it.toInt() }
            when (cells[0]) {
                "4" -> boxes[line] = Rect(left, top, left + width, top + height)
                "5" -> words.getOrPut(line) { mutableListOf() }.add(cells[11])
            }
        }
        val blocks = boxes.entries.groupBy { it.key.subList(0, 2) }.values.map { lines ->
            Text.TextBlock(lines.map { Text.Line(words[it.key].orEmpty().joinToString(" "), it.value) })
        }
        Text(blocks)
    }

    fun close() {}
}

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}
