/*
 * Runs KeystoreSecretStore and the legacy provider migration under Robolectric with a plain
 * Application. Secrets are stored encrypted in the "dordarex-secrets" preferences under their own
 * key, and they survive a new store instance. The migration reads the old provider preferences
 * plus the stored "api-key" and creates one account bound to the director and editor. It then
 * clears both old sources through a callback, so a second run finds nothing.
 */
package dordarex.android.storage

import dordarex.stubs.AndroidKeyStoreStandIn
import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SecretsTest {
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Runs AndroidKeyStoreStandIn.install() before each test, ahead of any store being built.
     */
    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun secretStoreSetGetRemove() {
        val secrets = KeystoreSecretStore(context)
        assertNull(secrets.get("k"))
        secrets.set("k", "sk-密钥")
        assertEquals("sk-密钥", secrets.get("k"))
        // Only ciphertext reaches the preferences.
        val stored = context.getSharedPreferences("dordarex-secrets", Context.MODE_PRIVATE).getString("k", null)
        assertFalse(stored!!.contains("sk-"))
        // A new instance decrypts the same value, so the key and the ciphertext persist outside
        // the object.
        assertEquals("sk-密钥", KeystoreSecretStore(context).get("k"))
        secrets.remove("k")
        assertNull(secrets.get("k"))
    }

    @Test
    fun legacyProviderMigratesOnce() {
        // Seeds the legacy preferences with a provider name, a base URL and a model.
        context.getSharedPreferences(LegacyProviderPrefs.PREFS, Context.MODE_PRIVATE).edit()
            .putString(LegacyProviderPrefs.NAME, "MiniMax")
            .putString(LegacyProviderPrefs.BASE_URL, "https://llm.example/v1")
            .putString(LegacyProviderPrefs.MODEL, "m-1")
            .commit()
        val secrets = KeystoreSecretStore(context)
        secrets.set("api-key", "old-key")
        val accounts = PrefsAccountStore(context, secrets)

        // As the app's start does it.
        fun migrate(): Boolean {
            val legacy = LegacyProviderPrefs(context)
            // migrateLegacy clears the old settings and the old key through this callback.
            return AccountSetup.migrateLegacy(accounts, legacy.load(), secrets.get("api-key"), clearLegacy = {
                legacy.clear()
                secrets.remove("api-key")
            })
        }
        // The first run finds legacy data and returns true.
        assertTrue(migrate())
        val account = accounts.accounts().single()
        assertEquals("old-key", accounts.apiKey(account.id))
        assertEquals(account.id, accounts.bindings().director?.accountID)
        // The legacy model goes into the editor binding.
        assertEquals("m-1", accounts.bindings().editor?.model)
        assertNull(LegacyProviderPrefs(context).load())
        assertNull(secrets.get("api-key"))

        // Everything was cleared, so a second run returns false and leaves the single account
        // unchanged.
        assertFalse(migrate())
        assertEquals(listOf(account), accounts.accounts())
    }
}
