/*
 * Builds the export-screen status strings through localized. In done, integer division truncates
 * bytes to whole decimal megabytes, so 2,999,999 bytes shows as 2 MB. Elapsed seconds round half
 * away from zero, so 2.5 shows as 3.
 */
package dordarex.android.render

import dordarex.protocol.clock
import dordarex.protocol.localized
import dordarex.protocol.roundHalfAwayFromZero

/**
 * Localized copy for the export screen.
 */
internal object ExportCopy {
    fun running(progress: Int): String =
        localized("正在导出… %d%%", progress)

    fun done(outputSeconds: Double, bytes: Long, seconds: Double): String =
        localized(
            "已保存到相册 · 成片 %s · %d MB · 用时 %d 秒",
            clock(outputSeconds),
            // Decimal megabytes.
            bytes / 1_000_000,
            seconds.roundHalfAwayFromZero().toInt(),
        )

    fun failed(message: String): String = localized("导出失败：%s", message)
}
