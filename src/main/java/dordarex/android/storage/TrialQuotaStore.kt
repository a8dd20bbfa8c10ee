/*
 * Backs a TrialQuota with one integer in private SharedPreferences. Reads default to 0, and writes
 * commit synchronously. A write failure goes to onWriteFailed instead of being thrown to the
 * quota.
 */
package dordarex.android.storage

import dordarex.brain.capabilities.TrialQuota

import android.content.Context

/** 试用用量的落点（App 私有 SharedPreferences）。
 *
 * 落盘用 commit（同步）：apply 异步写，进程在写出前被杀会丢掉这笔用量。 */
class TrialQuotaStore(
    context: Context,
    /** 用量写入失败时的回调，参数为要写的用量和异常。 */
    private val onWriteFailed: (Int, Throwable) -> Unit = { _, _ -> },
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    val quota = TrialQuota(
        read = { prefs.getInt(USED, 0) },
        write = { tokens ->
            // 写失败不抛出，只交给回调登记。
            try {
                // A false commit becomes an exception so that both failure kinds reach the same
                // callback.
                if (!prefs.edit().putInt(USED, tokens).commit()) error("commit 返回 false")
            } catch (t: Throwable) {
                onWriteFailed(tokens, t)
            }
        },
    )

    companion object {
        const val PREFS = "dordarex-trial"
        const val USED = "trial.usedTokens"

        /** 旧版的「已装」标记键。 */
        const val INSTALLED = "trial.installed"

        /** 已装版本的键。 */
        const val INSTALLED_VERSION = "trial.installedVersion"

        /** 纯决议:已存版本优先;无版本 + 旧版标记 = 1;皆无 = 0。 */
        fun installedVersion(stored: Int?, legacyInstalled: Boolean): Int = when {
            // A stored value always wins; stored 2 with the legacy flag set still gives 2, while
            // null with the flag set gives 1.
            stored != null -> stored
            legacyInstalled -> 1
            else -> 0
        }
    }
}
