/*
 * Runs offline transducer speech recognition in process through sherpa-onnx. prepare checks the
 * model files, loads the native library and builds one recognizer, which transcribe then reuses
 * with a fresh stream on each call. transcribe needs prepare to have completed first. Its tokens
 * and timestamps come back unmerged, for TokenWords to group into words.
 */
package dordarex.android.perception

import dordarex.protocol.localized
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineTransducerModelConfig
import java.io.File

/**
 * sherpa-onnx Zipformer 的进程内封装。该引擎的 token 按 SENTENCE_PIECE 规则合并。
 */
class ZipformerTranscriber(private val modelDir: File) : Transcriber {
    override val pieces = TokenWords.PieceRule.SENTENCE_PIECE

    private var recognizer: OfflineRecognizer? = null

    override fun prepare(onProgress: (Double) -> Unit) {
        onProgress(0.0)
        // Repeated calls skip setup but still report progress of 0.0 and then 1.0.
        if (recognizer == null) {
            // Every file is checked before the native library loads, so a missing file fails with
            // an IllegalStateException naming its path, before any native setup.
            FILES.forEach { requireFile(File(modelDir, it)) }
            System.loadLibrary("sherpa-onnx-jni")
            // Features are fixed at 16 kHz and 80 dimensions, and decoding is greedy on four CPU
            // threads.
            val config = OfflineRecognizerConfig(
                featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
                modelConfig = OfflineModelConfig(
                    transducer = OfflineTransducerModelConfig(
                        encoder = File(modelDir, "encoder.int8.onnx").path,
                        decoder = File(modelDir, "decoder.int8.onnx").path,
                        joiner = File(modelDir, "joiner.int8.onnx").path,
                    ),
                    tokens = File(modelDir, "tokens.txt").path,
                    numThreads = 4,
                    provider = "cpu",
                    modelType = "transducer",
                ),
                decodingMethod = "greedy_search",
            )
            recognizer = OfflineRecognizer(config = config)
        }
        onProgress(1.0)
    }

    override fun transcribe(samples: FloatArray, sampleRate: Int): TranscriberResult {
        // Calling this before prepare throws IllegalStateException.
        val recognizer = recognizer ?: error("先 prepare()")
        val stream = recognizer.createStream()
        try {
            stream.acceptWaveform(samples, sampleRate)
            recognizer.decode(stream)
            val result = recognizer.getResult(stream)
            return TranscriberResult(
                tokens = result.tokens.toList(),
                timestamps = result.timestamps,
            )
        } finally {
            // The stream is released even when decoding throws.
            stream.release()
        }
    }

    private fun requireFile(file: File) {
        if (!file.isFile) throw IllegalStateException(localized("缺 %s", file.path))
    }

    private companion object {
        val FILES = listOf("encoder.int8.onnx", "decoder.int8.onnx", "joiner.int8.onnx", "tokens.txt")
    }
}
