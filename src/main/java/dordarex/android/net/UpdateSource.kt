/*
 * Keeps an optional base URL override in private SharedPreferences, and baseURL returns that
 * override or, when none is stored, DEFAULT.
 */
package dordarex.android.net

import android.content.Context

/**
 * 更新源地址：默认空串，可由本机偏好覆盖。
 *
 * 清单与权重都挂在这下面：`{base}/models/{version}/{manifest}` 与 `{base}/models/{version}/{file}`。
 */
object UpdateSource {
    const val DEFAULT = ""
    private const val PREFS = "dordarex-update"
    private const val KEY = "baseURL"

    /**
     * A stored value that is blank after trimming counts as no override.
     */
    fun override(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun baseURL(context: Context): String =
        override(context) ?: DEFAULT

    fun setOverride(context: Context, url: String?) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            // Trailing slashes are removed before saving, and a null or blank URL deletes the key.
            val trimmed = url?.trim()?.trimEnd('/')
            if (trimmed.isNullOrEmpty()) remove(KEY) else putString(KEY, trimmed)
        }.apply()
    }
}
