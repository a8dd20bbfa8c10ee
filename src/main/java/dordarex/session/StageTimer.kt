/*
 * Splits elapsed monotonic time into named stages in seconds, and closes the running stage into
 * stages only when a differently named mark arrives.
 */
package dordarex.session

import kotlin.time.TimeSource

/**
 * 按阶段记录耗时（秒）：每次 mark 结束上一阶段并开始新阶段。
 */
internal class StageTimer(
    val startedAt: String,
) {
    val stages: MutableList<Pair<String, Double>> = mutableListOf()
    private var current: String? = null
    private val started = TimeSource.Monotonic.markNow()
    private var since = started

    fun mark(name: String) {
        // A repeated name keeps the running stage open.
        if (name == current) return
        val now = TimeSource.Monotonic.markNow()
        // For example, 1500 ms is stored as 1.5.
        current?.let { stages += it to (now - since).inWholeMilliseconds / 1000.0 }
        current = name
        since = now
    }

    val total: Double
        get() = started.elapsedNow().inWholeMilliseconds / 1000.0
}
