/*
 * Counts cumulative trial token usage against a 200,000 limit through injected read and write
 * functions, and formats the usage line shown to the user. used and add take the same lock, so
 * concurrent add calls on one instance do not lose updates.
 */
package dordarex.brain.capabilities

import dordarex.brain.Usage
import dordarex.protocol.Copy
import dordarex.protocol.localized

/** 试用额度：累计 token 用量上限 20 万；读写由外部注入。 */
class TrialQuota(
    /** 读当前已用 token。 */
    private val read: () -> Int,
    /** 写入新的已用 token 总量。 */
    private val write: (Int) -> Unit,
) {
    companion object {
        const val LIMIT = 200_000

        /**
         * 试用额度状态文案。中文显示为 `12.7 万` 形式；英文用 `k` 缩写。
         */
        fun statusText(used: Int): String {
            val safeUsed = maxOf(0, used)
            val zh = Copy.language == "zh"
            // 四舍五入到千，再按“万”保留一位小数
            val rounded = (safeUsed + 500) / 1_000
            val usedText = if (zh) "${rounded / 10}.${rounded % 10} 万" else "${safeUsed / 1000}k"
            val limitText = if (zh) "20 万" else "200k"
            return localized(
                "试用 · 已用 %s / %s",
                usedText, limitText,
            )
        }

        /** 试用耗尽时禁用音乐；非试用账号不受试用额度影响。 */
        fun allowsMusic(isTrial: Boolean, quotaExhausted: Boolean): Boolean =
            !isTrial || !quotaExhausted
    }

    /** 串行化额度的读写。 */
    private val lock = Any()

    /** 负数钳为 0。 */
    private fun readSanitized(): Int = maxOf(0, read())
    val used: Int get() = synchronized(lock) { readSanitized() }
    /**
     * The quota counts as exhausted from exactly 200,000 tokens onward.
     */
    val isExhausted: Boolean get() = used >= LIMIT

    /** 记一次用量；加锁读-算-写不丢更新。 */
    fun add(usage: Usage) {
        synchronized(lock) {
            write(readSanitized() + usage.promptTokens + usage.completionTokens)
        }
    }
}
