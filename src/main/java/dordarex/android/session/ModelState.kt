/*
 * Sealed set of model download states; Downloading carries byte counts.
 */
package dordarex.android.session

/**
 * 端侧模型的下载状态：缺失、下载中（已下/总字节，总数未知为 -1）、就绪、失败。
 */
sealed class ModelState {
    data object Missing : ModelState()
    data class Downloading(val doneBytes: Long, val totalBytes: Long) : ModelState() {
        /**
         * 0.0 while the total is -1 or 0; 50 of 200 gives 0.25.
         */
        val fraction: Double
            get() = if (totalBytes > 0) doneBytes.toDouble() / totalBytes else 0.0
    }
    data object Ready : ModelState()
    data class Failed(val message: String) : ModelState()
}
