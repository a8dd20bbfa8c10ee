package dordarex.android.perception

import dordarex.protocol.localized
import com.k2fsa.sherpa.onnx.OfflinePunctuation
import com.k2fsa.sherpa.onnx.OfflinePunctuationConfig
import com.k2fsa.sherpa.onnx.OfflinePunctuationModelConfig
import java.io.File

/** 中文标点：sherpa-onnx 的 CT-Transformer 标点模型。 */
class Punctuator(private val model: File) {
    fun punctuate(text: String): String {
        if (text.isBlank()) return text
        if (!model.isFile) error(localized("缺 %s", model.path))
        System.loadLibrary("sherpa-onnx-jni")
        val engine = OfflinePunctuation(
            config = OfflinePunctuationConfig(
                model = OfflinePunctuationModelConfig(ctTransformer = model.path, numThreads = 2, provider = "cpu"),
            ),
        )
        return try {
            engine.addPunctuation(text)
        } finally {
            engine.release()
        }
    }
}
