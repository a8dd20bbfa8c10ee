/*
 * Keeps one boolean flag in private SharedPreferences; it reads false until set, and writes use
 * apply, so they reach disk asynchronously.
 */
package dordarex.android.storage

import android.content.Context

/** 引导是否已看过的旗。 */
class OnboardingPrefs(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    var shown: Boolean
        get() = prefs.getBoolean(SHOWN, false)
        set(value) = prefs.edit().putBoolean(SHOWN, value).apply()

    companion object {
        const val PREFS = "dordarex-onboarding"
        const val SHOWN = "onboarding.shown"
    }
}
