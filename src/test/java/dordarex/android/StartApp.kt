package dordarex.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import dordarex.android.net.UpdateSource
import dordarex.android.storage.AccountForm
import dordarex.android.storage.AccountSetup
import dordarex.brain.capabilities.VendorID
import dordarex.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the host does (README "Start"): MainActivity under Robolectric, with the
 * stand-in servers given as -Dstart.update / -Dstart.vendor set through the app's own settings,
 * and saves the first screen to target/start.png. An example, not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w360dp-h760dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("start.update")?.let { UpdateSource.setOverride(app, it) }
        System.getProperty("start.vendor")?.let { url ->
            // What Settings → 添加账户 → 自定义（标准对话接口） saves.
            val form = AccountForm.forNew(VendorID.CUSTOM, UUID.randomUUID().toString())
                .copy(baseURLText = "$url/v1", key = "stand-in")
            AccountSetup.upsert(DordarexApp.graph(app).accounts, form.applyBaseURL(), form.key, form.isNew)
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val png = File("target/start.png").absoluteFile
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(png)
    }
}
