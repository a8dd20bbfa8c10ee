/*
 * Maps the transcription language setting to a locale string and stores it in private
 * SharedPreferences under one key. Unknown stored values read back as AUTO.
 */
package dordarex.android.storage

import dordarex.protocol.localized

import android.content.Context
import android.content.SharedPreferences

/** 听写语言偏好：自动、中文或英文，存为 locale 字符串。 */
enum class TranscriptionLanguage(val raw: String) {
    AUTO("auto"),
    CHINESE("zh-CN"),
    ENGLISH("en-US");

    /** 界面显示名。 */
    val label
        get() = when (this) {
            AUTO -> localized("自动")
            CHINESE -> localized("中文")
            ENGLISH -> localized("English")
        }

    /** [systemLanguage] = 系统语言代码（"zh" 等）。 */
    fun resolve(systemLanguage: String): String = when (this) {
        // Only exactly "zh" picks Chinese; "zh-TW" or "fr" both resolve to en-US.
        AUTO -> if (systemLanguage == "zh") "zh-CN" else "en-US"
        CHINESE -> "zh-CN"
        ENGLISH -> "en-US"
    }

    companion object {
        const val KEY = "transcription.locale"
        const val PREFS = "dordarex-settings"

        /**
         * Null or unrecognised raw values fall back to AUTO, so an unset preference means AUTO.
         */
        fun fromRaw(raw: String?): TranscriptionLanguage =
            entries.firstOrNull { it.raw == raw } ?: AUTO

        fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun current(prefs: SharedPreferences): TranscriptionLanguage =
            fromRaw(prefs.getString(KEY, null))

        fun save(prefs: SharedPreferences, value: TranscriptionLanguage) {
            // Saved with apply, so the write finishes asynchronously.
            prefs.edit().putString(KEY, value.raw).apply()
        }
    }
}
