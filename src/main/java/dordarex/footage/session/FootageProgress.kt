/*
 * Defines a closed set of progress states, so callers can match every case, with counts or
 * fractions carried only where a stage reports them.
 */
package dordarex.footage.session

/** 出片进度的各个阶段。 */
sealed class FootageProgress {
  data object CuttingShots : FootageProgress()
  /**
   * latestFramePath defaults to null, so a Labeling update need not name a frame.
   */
  data class Labeling(val done: Int, val total: Int, val latestFramePath: String? = null) : FootageProgress()
  data class PreparingModel(val fraction: Double) : FootageProgress()
  data class Listening(val partial: String) : FootageProgress()
  data object Done : FootageProgress()
}
