/*
 * Times named stages with a monotonic clock, unaffected by wall-clock changes. A stage's seconds
 * are appended to stages only when a differently named stage is marked, so the stage still running
 * is not in the list.
 */
package dordarex.footage.session

import kotlin.time.TimeSource

/**
 * 阶段计时：每次 mark() 切换阶段时记下上一段的耗时（秒）。
 * 同名阶段连着被 mark 不拆段。
 */
internal class StageTimer(val startedAt: String) {
  private var current: String? = null
  val stages = mutableListOf<Pair<String, Double>>()
  private val started = TimeSource.Monotonic.markNow()
  /**
   * since holds the start of the current stage and is reset on every switch.
   */
  private var since = started

  /** 切到新阶段（自动结束上一段）。 */
  fun mark(name: String) {
    if (name == current) return
    val now = TimeSource.Monotonic.markNow()
    current?.let {
      // Milliseconds divided by 1000.0 give seconds, e.g. 1500 ms becomes 1.5.
      stages += it to ((now - since).inWholeMilliseconds / 1000.0)
    }
    current = name
    since = now
  }

  /** 自创建起的总耗时（秒）。 */
  val total: Double
    get() = started.elapsedNow().inWholeMilliseconds / 1000.0
}
