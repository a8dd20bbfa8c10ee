/*
 * Installs the language once at startup and again on every configuration change, and keeps one
 * AppGraph that is built lazily on first use and reached from any Context through the companion.
 */
package dordarex.android

import android.app.Application
import android.content.Context
import android.content.res.Configuration

class DordarexApp : Application() {
    val graph: AppGraph by lazy { AppGraph(this) }

    override fun onCreate() {
        super.onCreate()
        AppLanguage.install(resources.configuration)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        AppLanguage.install(newConfig)
    }

    companion object {
        /**
         * This cast throws ClassCastException if the application object is not a DordarexApp.
         */
        fun graph(context: Context): AppGraph =
            (context.applicationContext as DordarexApp).graph
    }
}
