/*
 * Adds punctuation to English text with a sherpa-onnx model read from a folder, building a new
 * native engine on each call and releasing it afterwards.
 */
package dordarex.android.perception

import dordarex.protocol.localized
import com.k2fsa.sherpa.onnx.OnlinePunctuation
import com.k2fsa.sherpa.onnx.OnlinePunctuationConfig
import com.k2fsa.sherpa.onnx.OnlinePunctuationModelConfig
import java.io.File

class EnglishPunctuator(private val modelDir: File) {
    fun punctuate(text: String): String {
        // Blank input returns unchanged before any file is checked or native library is loaded.
        if (text.isBlank()) return text
        val model = File(modelDir, "punct.int8.onnx")
        val vocabulary = File(modelDir, "bpe.vocab")
        for (file in listOf(model, vocabulary)) {
            // Both model files must exist; a missing one raises an error naming its path.
            if (!file.isFile) error(localized("缺 %s", file.path))
        }

        // 加载 sherpa-onnx 的 JNI 库；用完后在 finally 中释放 native 句柄，
        // 不把 sherpa 的任何类型泄漏出本类。
        System.loadLibrary("sherpa-onnx-jni")
        val config = OnlinePunctuationConfig(
            OnlinePunctuationModelConfig(
                model.path,
                vocabulary.path,
                2,
                false,
                "cpu"
            )
        )
        val engine = OnlinePunctuation(config = config)
        return try {
            val punctuated = engine.addPunctuation(text).trimEnd()
            // Output that does not already end in ".", "?" or "!" gets a period appended.
            if (punctuated.isEmpty() || punctuated.last() in ".?!") punctuated else "$punctuated."
        } finally {
            // Frees the native engine even when punctuation throws.
            engine.release()
        }
    }
}
