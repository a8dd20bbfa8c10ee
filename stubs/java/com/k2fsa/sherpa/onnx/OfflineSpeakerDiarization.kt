// Stand-in for sherpa-onnx's speaker diarization (not served on Maven Central); only the members
// the app calls. Speaker embeddings can't be computed here: every voiced stretch is one turn of
// a single speaker.
package com.k2fsa.sherpa.onnx

data class OfflineSpeakerSegmentationPyannoteModelConfig(val model: String = "")

data class OfflineSpeakerSegmentationModelConfig(
    val pyannote: OfflineSpeakerSegmentationPyannoteModelConfig = OfflineSpeakerSegmentationPyannoteModelConfig(),
    val numThreads: Int = 1,
    val provider: String = "cpu",
)

data class SpeakerEmbeddingExtractorConfig(val model: String = "", val numThreads: Int = 1, val provider: String = "cpu")

data class FastClusteringConfig(val numClusters: Int = -1, val threshold: Float = 0.5f)

data class OfflineSpeakerDiarizationConfig(
    val segmentation: OfflineSpeakerSegmentationModelConfig = OfflineSpeakerSegmentationModelConfig(),
    val embedding: SpeakerEmbeddingExtractorConfig = SpeakerEmbeddingExtractorConfig(),
    val clustering: FastClusteringConfig = FastClusteringConfig(),
)

class OfflineSpeakerDiarizationSegment(val start: Float, val end: Float, val speaker: Int)

class OfflineSpeakerDiarization(config: OfflineSpeakerDiarizationConfig) {
    fun sampleRate(): Int = 16000

    fun process(samples: FloatArray): Array<OfflineSpeakerDiarizationSegment> =
        Voicing.stretches(samples, sampleRate())
            .map { OfflineSpeakerDiarizationSegment(it.start.toFloat(), it.end.toFloat(), 0) }
            .toTypedArray()

    fun release() = Unit
}
