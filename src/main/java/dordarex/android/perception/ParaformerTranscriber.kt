package dordarex.android.perception

import dordarex.protocol.localized
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import java.io.File

/**
 * sherpa-onnx Paraformer（中文）的进程内封装。该引擎的 token 按 SUFFIX_AT 规则合并。
 */
class ParaformerTranscriber(private val modelDir: File) : Transcriber {
    override val pieces = TokenWords.PieceRule.SUFFIX_AT

    private var recognizer: OfflineRecognizer? = null

    override fun prepare(onProgress: (Double) -> Unit) {
        onProgress(0.0)
        if (recognizer == null) {
            FILES.forEach {
                val file = File(modelDir, it)
                if (!file.isFile) throw IllegalStateException(localized("缺 %s", file.path))
            }
            System.loadLibrary("sherpa-onnx-jni")
            val config = OfflineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
                modelConfig = OfflineModelConfig(
                    paraformer = OfflineParaformerModelConfig(model = File(modelDir, "model.int8.onnx").path),
                    tokens = File(modelDir, "tokens.txt").path,
                    numThreads = 4,
                    provider = "cpu",
                    modelType = "paraformer",
                ),
                decodingMethod = "greedy_search",
            )
            recognizer = OfflineRecognizer(config = config)
        }
        onProgress(1.0)
    }

    override fun transcribe(samples: FloatArray, sampleRate: Int): TranscriberResult {
        val recognizer = recognizer ?: error("先 prepare()")
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            recognizer.decode(stream)
            val result = recognizer.getResult(stream)
            return TranscriberResult(tokens = result.tokens.toList(), timestamps = result.timestamps)
        } finally {
            stream.release()
        }
    }

    private companion object {
        val FILES = listOf("model.int8.onnx", "tokens.txt")
    }
}
