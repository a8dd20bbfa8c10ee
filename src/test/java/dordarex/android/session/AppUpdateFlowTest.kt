/*
 * Drives AppUpdateFlow with an injected checker and downloader on the test scheduler. check()
 * moves the state to Checking at once, but the check and the download only run when the scheduler
 * advances. The flow ends in Ready or in a Message.
 */
package dordarex.android.session

import dordarex.android.net.AppUpdater

import java.io.File

import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdateFlowTest {
    /**
     * The manifest that the tests below offer as the available update.
     */
    private val manifest = AppUpdater.Manifest("1.0.8", 16, "android/dordarex-1.0.8.apk", notes = "修复")

    @Test
    fun availableUpdateIsDownloadedAndReady() = runTest {
        val apk = File("dordarex-1.0.8.apk")
        val flow = AppUpdateFlow(this, "1.0.7",
            { AppUpdater.Status.Available(manifest, modelsWillChange = true) },
            { _, onProgress -> onProgress(0.5); apk })
        flow.check()
        // Checking is visible before advanceUntilIdle, so check() sets it before the work is
        // launched.
        assertEquals(UpdateState.Checking, flow.state.value)
        advanceUntilIdle()
        // Ready carries the manifest version, the downloaded file, the notes and the
        // modelsWillChange flag.
        assertEquals(UpdateState.Ready("1.0.8", apk, "修复", true), flow.state.value)
    }

    @Test
    fun upToDateAndFailuresBecomeMessages() = runTest {
        // The downloader throws if it is called, so an up-to-date result must not start a
        // download.
        val current = AppUpdateFlow(this, "1.0.7", { AppUpdater.Status.UpToDate }, { _, _ -> error("unused") })
        current.check()
        advanceUntilIdle()
        assertEquals(false, (current.state.value as UpdateState.Message).isError)

        val broken = AppUpdateFlow(this, "1.0.7",
            { AppUpdater.Status.Available(manifest, modelsWillChange = false) },
            { _, _ -> error("断网") })
        broken.check()
        advanceUntilIdle()
        val message = broken.state.value as UpdateState.Message
        // The exception's own message text is carried into the error message.
        assertTrue(message.isError && "断网" in message.text)
    }
}
