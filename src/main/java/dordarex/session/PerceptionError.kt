package dordarex.session

/**
 * The message is what describe's generic fallback would show for a subtype that has no case of its
 * own.
 */
sealed class PerceptionError(message: String) : Exception(message) {

    /** The speech model isn't ready; [detail] says why. */
    data class ModelUnavailable(val detail: String) :
        PerceptionError("语音模型没准备好：$detail")

    /** The source file no longer exists or can't be read. */
    data object SourceMissing : PerceptionError("视频不在了")

    /** The recognizer finished but heard no speech at all. */
    data object NoSpeech : PerceptionError("没有识别到语音")

    /** The source's language has no supported recognizer. */
    data class LocaleUnsupported(val locale: String) :
        PerceptionError("不支持的语言：$locale")
}
