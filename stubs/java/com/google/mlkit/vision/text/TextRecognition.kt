// Stand-in for ML Kit text recognition (ML Kit is not served on Maven Central); only the members
// the app calls. No characters are read: each horizontal band whose rows hold a scatter of
// near-white pixels (the look of light caption text) is reported as one line, boxed by its
// outermost bright pixels.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import java.io.Closeable

class Text(val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)
    class Line(val boundingBox: Rect?, val confidence: Float)
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: ChineseTextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer : Closeable {
    fun process(image: InputImage): Task<Text> {
        val bitmap = image.bitmap
        val w = bitmap.width
        val row = IntArray(w)
        val blocks = ArrayList<Text.TextBlock>()
        var top = -1
        var left = w
        var right = -1
        for (y in 0..bitmap.height) {
            var bright = 0
            var first = w
            var last = -1
            if (y < bitmap.height) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1)
                row.forEachIndexed { x, p ->
                    if (((p shr 16) and 0xFF) > 200 && ((p shr 8) and 0xFF) > 200 && (p and 0xFF) > 200) {
                        bright++
                        first = minOf(first, x)
                        last = x
                    }
                }
            }
            // A text row is bright in places, not all across.
            if (bright in 1..w / 2) {
                if (top < 0) top = y
                left = minOf(left, first)
                right = maxOf(right, last)
            } else if (top >= 0) {
                if (y - top >= 2) blocks += Text.TextBlock(listOf(Text.Line(Rect(left, top, right + 1, y), 0.5f)))
                top = -1
                left = w
                right = -1
            }
        }
        return Tasks.forResult(Text(blocks))
    }

    override fun close() = Unit
}
