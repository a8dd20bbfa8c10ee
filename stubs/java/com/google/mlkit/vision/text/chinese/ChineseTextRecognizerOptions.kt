// Stand-in for ML Kit's Chinese text recognizer options (ML Kit is not served on Maven Central).
package com.google.mlkit.vision.text.chinese

class ChineseTextRecognizerOptions private constructor() {
    class Builder {
        fun build() = ChineseTextRecognizerOptions()
    }
}
