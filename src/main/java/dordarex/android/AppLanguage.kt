/*
 * Maps the device's first locale to "zh" when its language is Chinese and "en" for anything else,
 * then passes that code to Copy.install.
 */
package dordarex.android

import dordarex.protocol.Copy
import android.content.res.Configuration

object AppLanguage {
    fun of(configuration: Configuration): String =
        if (configuration.locales[0]?.language == "zh") "zh" else "en"

    fun install(configuration: Configuration) {
        Copy.install(of(configuration))
    }
}
