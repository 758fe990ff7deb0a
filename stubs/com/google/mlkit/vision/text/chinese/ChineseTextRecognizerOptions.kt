// Stand-in for ML Kit's Chinese text recognizer options (not served): tesseract reads Chinese
// and Latin alike.
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
