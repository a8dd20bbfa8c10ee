package dordarex.session

/** Coarse, UI-facing steps of perceiving one source. */
sealed class PerceptionProgress {
    /** The speech model is being prepared, fraction in 0...1. */
    data class PreparingModel(val fraction: Double) : PerceptionProgress()
    /**
     * No payload, so stageDetail gives this step no detail line.
     */
    data object ExtractingAudio : PerceptionProgress()
    /** Live transcription: the text heard so far. */
    data class Transcribing(val partialText: String) :
        PerceptionProgress()
    /** Keyframes being extracted (done of total). */
    data class ExtractingKeyframes(val done: Int, val total: Int) :
        PerceptionProgress()
    data object CheckingCaptions : PerceptionProgress()
    /**
     * Final step; it still gets a title but no detail.
     */
    data object Done : PerceptionProgress()
}
