package dordarex.android.perception

/**
 * ASR 只需要把 PCM 转成 token 和 timing；word 的切分由 TokenWords 统一处理。
 */
interface Transcriber {
    val pieces: TokenWords.PieceRule

    fun prepare(onProgress: (Double) -> Unit)
    fun transcribe(samples: FloatArray, sampleRate: Int): TranscriberResult
}
