/*
 * Exercises ModelSetup, which runs an injected download on the given scope and then calls the
 * installed probe to decide the final state. start() sets the state synchronously, while the
 * download and the probe only happen when the scheduler is advanced. refresh() probes again
 * without downloading.
 */
package dordarex.android.session

import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelSetupTest {
    @Test
    fun downloadThatInstallsEndsReadyAndOneThatDoesNotEndsFailed() = runTest {
        var installed = false
        val setup = ModelSetup(installed = { installed }, scope = this, download = { onProgress ->
            onProgress(50, 200)
            installed = true
        })
        assertEquals(ModelState.Missing, setup.state.value)
        setup.start()
        // Before any progress arrives, the state is Downloading with 0 done and a total of -1.
        assertEquals(ModelState.Downloading(0, -1), setup.state.value)
        advanceUntilIdle()
        // Ready comes from the probe turning true inside the download, not from the download
        // returning.
        assertEquals(ModelState.Ready, setup.state.value)

        // 下载正常返回但目录仍不完整：Failed，而不是 Ready。
        val incomplete = ModelSetup(installed = { false }, scope = this, download = { _ -> })
        incomplete.start()
        advanceUntilIdle()
        assertTrue(incomplete.state.value is ModelState.Failed)
    }

    @Test
    fun failedDownloadReportsItsMessageAndRefreshReprobes() = runTest {
        var installed = false
        val setup = ModelSetup(installed = { installed }, scope = this, download = { _ -> error("sha256 不符") })
        setup.start()
        advanceUntilIdle()
        // The thrown exception's message becomes the Failed text.
        assertEquals(ModelState.Failed("sha256 不符"), setup.state.value)
        installed = true
        // refresh() takes effect without advancing the scheduler.
        setup.refresh()
        assertEquals(ModelState.Ready, setup.state.value)
    }
}
