package dordarex.android.perception

import dordarex.protocol.localized
import com.k2fsa.sherpa.onnx.FastClusteringConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarization
import com.k2fsa.sherpa.onnx.OfflineSpeakerDiarizationConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationModelConfig
import com.k2fsa.sherpa.onnx.OfflineSpeakerSegmentationPyannoteModelConfig
import com.k2fsa.sherpa.onnx.SpeakerEmbeddingExtractorConfig
import java.io.File

/**
 * Who spoke when: sherpa-onnx speaker diarization (pyannote segmentation + speaker
 * embedding + clustering) over the model files in [modelDir].
 */
class SpeakerDiarizer(private val modelDir: File) {

    fun diarize(samples: FloatArray, sampleRate: Int): List<SpeakerSegment> {
        val segmentation = File(modelDir, "segmentation.int8.onnx")
        val embedding = File(modelDir, "embedding.onnx")
        for (file in listOf(segmentation, embedding)) {
            if (!file.isFile) error(localized("缺 %s", file.path))
        }
        System.loadLibrary("sherpa-onnx-jni")
        val engine = OfflineSpeakerDiarization(
            config = OfflineSpeakerDiarizationConfig(
                segmentation = OfflineSpeakerSegmentationModelConfig(
                    pyannote = OfflineSpeakerSegmentationPyannoteModelConfig(model = segmentation.path),
                    numThreads = 2,
                    provider = "cpu",
                ),
                embedding = SpeakerEmbeddingExtractorConfig(model = embedding.path, numThreads = 2, provider = "cpu"),
                // The speaker count is unknown: clusters are cut by distance.
                clustering = FastClusteringConfig(numClusters = -1, threshold = 0.5f),
            ),
        )
        return try {
            val turns = engine.process(resample(samples, sampleRate, engine.sampleRate()))
            // Cluster ids become "A", "B", … in order of first appearance.
            val labels = LinkedHashMap<Int, String>()
            turns.map { turn ->
                val label = labels.getOrPut(turn.speaker) { ('A'.code + labels.size % 26).toChar().toString() }
                SpeakerSegment(turn.start.toDouble(), turn.end.toDouble(), label)
            }
        } finally {
            engine.release()
        }
    }

    /** Linear resampling to the rate the models were trained on. */
    private fun resample(samples: FloatArray, from: Int, to: Int): FloatArray {
        if (from == to || samples.isEmpty()) return samples
        val count = (samples.size.toLong() * to / from).toInt()
        return FloatArray(count) { i ->
            val position = i.toDouble() * from / to
            val left = position.toInt().coerceAtMost(samples.size - 1)
            val right = (left + 1).coerceAtMost(samples.size - 1)
            val t = (position - left).toFloat()
            samples[left] * (1 - t) + samples[right] * t
        }
    }
}
