// Stand-in for sherpa-onnx's punctuation engines (not served on Maven Central); only the members
// the app calls. Punctuation models can't be run here: the text comes back with a sentence end.
package com.k2fsa.sherpa.onnx

data class OfflinePunctuationModelConfig(val ctTransformer: String = "", val numThreads: Int = 1, val provider: String = "cpu")

data class OfflinePunctuationConfig(val model: OfflinePunctuationModelConfig)

class OfflinePunctuation(config: OfflinePunctuationConfig) {
    fun addPunctuation(text: String): String = text.trimEnd().let { if (it.isEmpty() || it.last() in "。？！") it else "$it。" }

    fun release() = Unit
}

data class OnlinePunctuationModelConfig(
    val cnnBilstm: String = "",
    val bpeVocab: String = "",
    val numThreads: Int = 1,
    val debug: Boolean = false,
    val provider: String = "cpu",
)

data class OnlinePunctuationConfig(val model: OnlinePunctuationModelConfig)

class OnlinePunctuation(config: OnlinePunctuationConfig) {
    fun addPunctuation(text: String): String = text.trimEnd().let { if (it.isEmpty() || it.last() in ".?!") it else "$it." }

    fun release() = Unit
}
