// Stand-in for sherpa-onnx's offline recognizer (not served on Maven Central); only the members
// the app calls. Speech recognition can't be rebuilt here: each voiced stretch of the samples
// becomes one token, taken from the model's token table by the stretch's zero-crossing rate,
// with the stretch's start as its time.
package com.k2fsa.sherpa.onnx

import java.io.File

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OfflineTransducerModelConfig(val encoder: String = "", val decoder: String = "", val joiner: String = "")

data class OfflineParaformerModelConfig(val model: String = "")

data class OfflineModelConfig(
    val transducer: OfflineTransducerModelConfig = OfflineTransducerModelConfig(),
    val paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
    val numThreads: Int = 1,
    val provider: String = "cpu",
    val modelType: String = "",
    val tokens: String = "",
)

data class OfflineRecognizerConfig(
    val featConfig: FeatureConfig = FeatureConfig(),
    val modelConfig: OfflineModelConfig = OfflineModelConfig(),
    val decodingMethod: String = "greedy_search",
)

class OfflineRecognizerResult(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result = OfflineRecognizerResult("", emptyArray(), FloatArray(0))

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() = Unit
}

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    // Token table lines are "<token> <id>"; the engine's special tokens are left out.
    private val table = File(config.modelConfig.tokens).readLines()
        .map { it.substringBeforeLast(' ') }
        .filter { it.isNotBlank() && !(it.startsWith("<") && it.endsWith(">")) }

    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val stretches = Voicing.stretches(stream.samples, stream.sampleRate)
        val tokens = stretches.map { table[(it.crossingsPerSecond / 100).toInt() % table.size] }
        stream.result = OfflineRecognizerResult(
            tokens.joinToString(""),
            tokens.toTypedArray(),
            FloatArray(stretches.size) { stretches[it].start.toFloat() },
        )
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result
}
