/*
 * Runs the setup flows under Robolectric against local server processes: model download up to the
 * Ready gate, an app update check through to the install intent, creating a custom account with a
 * model list fetch and capability probe, and the built-in trial account with its quota. The
 * @Before hook installs AndroidKeyStoreStandIn before each test, and every test reaches the app
 * through DordarexApp.graph. withUpdateSource starts the update server and saves its URL as the
 * override before it hands over the graph, and it stops the process afterwards.
 */
package dordarex.android.jobs

import dordarex.android.AppGraph
import dordarex.android.DordarexApp
import dordarex.android.net.ApkInstaller
import dordarex.android.net.Sha256
import dordarex.android.net.UpdateSource
import dordarex.android.session.ModelState
import dordarex.android.session.UpdateState
import dordarex.android.storage.AccountForm
import dordarex.android.storage.AccountSetup
import dordarex.android.storage.ModelPack
import dordarex.android.storage.TranscriptionLanguage
import dordarex.android.storage.TrialKey
import dordarex.android.storage.TrialQuotaStore
import dordarex.brain.Usage
import dordarex.brain.capabilities.AccountProber
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.ProbeResult
import dordarex.brain.capabilities.TrialAccount
import dordarex.brain.capabilities.TrialQuota
import dordarex.brain.capabilities.VendorID
import dordarex.brain.clients.ModelListClient
import dordarex.brain.transcript
import dordarex.brain.withVendorStandIn
import dordarex.session.EditingSession
import dordarex.session.SessionError
import dordarex.session.describe
import dordarex.session.talkProject
import dordarex.stubs.AndroidKeyStoreStandIn
import android.content.Intent
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Setup jobs as a user runs them: model setup (3), app update (11), account editor (10), trial (14). */
@RunWith(RobolectricTestRunner::class)
class SetupJobsTest {
    /**
     * A getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /** The graph with the update source pointed (as the long-press dialog saves it) at `stubs/update_source.py`. */
    private fun <T> withUpdateSource(body: (String, AppGraph) -> T): T {
        val process = ProcessBuilder("python3", "stubs/update_source.py", "0").redirectErrorStream(true).start()
        try {
            // The first line the script prints is taken as the server's base URL.
            val url = process.inputStream.bufferedReader().readLine()
            // The override is saved before the graph is fetched, in the same order the settings
            // dialog would leave things.
            UpdateSource.setOverride(app, url)
            return body(url, DordarexApp.graph(app))
        } finally {
            process.destroy()
        }
    }

    @Test
    fun modelSetupInstallsBothPacksAndOpensTheGate() {
        // The transcription language is saved before the graph is obtained, so transcriptionLocale
        // below selects the English packs.
        TranscriptionLanguage.save(TranscriptionLanguage.prefs(app), TranscriptionLanguage.ENGLISH)
        withUpdateSource { _, graph ->
            assertEquals(ModelState.Missing, graph.requiredModels.value)
            graph.startRequiredDownloads()   // the gate screen's start
            // Suspends until the state is Ready or Failed, with a 60 s limit; the assert on the
            // next line then reports a Failed state plainly.
            val end = runBlocking { withTimeout(60_000) { graph.requiredModels.first { it == ModelState.Ready || it is ModelState.Failed } } }
            assertEquals(ModelState.Ready, end)
            // For each pack the locale needs, every listed file must exist in its installed
            // directory with a non-zero length.
            for (pack in ModelPack.needed(graph.transcriptionLocale())) {
                val dir = graph.models.installedDir(pack)!!
                assertEquals(pack.files.size, pack.files.count { File(dir, it).length() > 0 })
            }
            // The English setup tracker must reach Ready along with the required models.
            assertEquals(ModelState.Ready, graph.englishSetup.state.value)
        }
    }

    @Test
    fun updateIsFoundDownloadedCheckedAndOfferedForInstall() = withUpdateSource { url, graph ->
        graph.appUpdate.check()   // the Settings button 检查更新
        val ready = runBlocking {
            withTimeout(30_000) { graph.appUpdate.state.first { it is UpdateState.Ready || it is UpdateState.Message } }
        } as? UpdateState.Ready ?: error(graph.appUpdate.state.value.toString())
        assertEquals("1.1.0", ready.version)
        val manifest = java.net.URL("$url/android/manifest.json").readText()
        // The manifest served by the update source must list the SHA-256 of the downloaded APK,
        // which ties the file on disk to the published hash.
        assertTrue(manifest, "\"sha256\": \"${Sha256.of(ready.apk)}\"" in manifest)

        // The install button: with the permission it hands the APK to the system installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        if (ApkInstaller.canInstall(app)) ApkInstaller.install(app, ready.apk) else ApkInstaller.openInstallPermission(app)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The APK is offered as a content URI under the update path, ending in the downloaded
        // file's name.
        assertEquals("content://dordarex.android.files/update/${ready.apk.name}", intent.data.toString())
    }

    @Test
    fun customAccountFetchesModelsProbesAndIsSaved() = withVendorStandIn { url ->
        runBlocking {
            val graph = DordarexApp.graph(app)
            // New account of the custom vendor, as the account screen fills and uses its form.
            var form = AccountForm.forNew(VendorID.CUSTOM, "acct-1").copy(key = "sk-local", baseURLText = "$url/v1")
            assertTrue(form.canSave)
            // Without an existing account to fall back on, the key comes from the form itself, and
            // it must be non-null.
            val key = form.keyForRequests(null)!!
            // The model list is fetched from the text config's base URL, the same URL the form
            // would save.
            val models = ModelListClient(graph.httpClient, form.applyBaseURL().textConfig("")!!.baseURL, key).fetch()
            form = form.copy(account = form.account.copy(discoveredModels = models))
            form = form.copy(probeModel = form.account.textModelChoices.first().id)
            // Only the chosen probe model is tested; the report fills both the capability probes
            // and the vision results.
            val report = AccountProber(graph.httpClient, form.applyBaseURL(), key, listOf(form.probeModel)).report()
            form = form.copy(account = form.account.copy(probes = report.probes, visionProbes = report.vision))
            AccountSetup.upsert(graph.accounts, form.applyBaseURL(), form.key, form.isNew)

            val saved = graph.accounts.accounts().single { it.id == "acct-1" }
            // Only TEXT was probed, so it is the single key in the saved probe map.
            assertEquals(listOf(Capability.TEXT), saved.probes.keys.toList())
            assertEquals(ProbeResult.Status.OK, saved.probes.getValue(Capability.TEXT).status)
            assertEquals(mapOf("standin-chat-260128" to true), saved.visionProbes)
            assertEquals(4, saved.discoveredModels.size)
            assertEquals("$url/v1", saved.textBaseURL)
            // The key is stored apart from the account record and read back by account id.
            assertEquals("sk-local", graph.accounts.apiKey("acct-1"))
        }
    }

    @Test
    fun trialIsInstalledWithoutAKeyAndItsQuotaRefusesOncePassed() = runBlocking {
        val graph = DordarexApp.graph(app)
        // A fresh install holds exactly one account, the trial, bound to both roles with the trial
        // model.
        val trial = graph.accounts.accounts().single()
        assertTrue(trial.isTrial)
        assertEquals(TrialAccount.MODEL, graph.accounts.bindings().director!!.model)
        assertEquals(trial.id, graph.accounts.bindings().editor!!.accountID)
        // No key is made: its bytes are blank.
        assertTrue(TrialKey.reveal().all { it == '\u0000' })

        // The two counts passed to Usage add up to TrialQuota.LIMIT, which a new TrialQuotaStore
        // reads back as the used total.
        graph.trialQuota.quota.add(Usage(TrialQuota.LIMIT - 10, 10))
        assertEquals(TrialQuota.LIMIT, TrialQuotaStore(app).quota.used)   // kept across restarts
        val project = talkProject().copy(transcripts = mapOf("src-a" to transcript("src-a", 8)))
        val session = graph.session(project)
        session.start()
        session.submitGoal("剪成十秒")
        // With the quota used up, submitting a goal ends the session in the trial-exhausted
        // failure rather than reaching the director.
        assertEquals(EditingSession.State.Failed(SessionError.TrialExhausted.describe()), session.state.value)
    }
}
