/*
 * Implements AccountStore on private SharedPreferences: the account list and bindings are stored
 * as two JSON strings, while API keys go to SecretStore under per-account names. Reads re-decode
 * on every call, and writes replace both entries together.
 */
package dordarex.android.storage

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.protocol.dordarexJson
import dordarex.session.AccountStore
import dordarex.session.SecretStore

import android.content.Context

import kotlinx.serialization.builtins.ListSerializer

/** 账号持久化（dordarex.session.AccountStore 的 Android 实现）：账号 + 账号↔能力绑定存 App 私有
 * SharedPreferences（kotlinx 编码），API 密钥走 [SecretStore]，不明文存进偏好。 */
class PrefsAccountStore(
    context: Context,
    private val secrets: SecretStore,
) : AccountStore {
    private val prefs = context.applicationContext.getSharedPreferences("dordarex-accounts", Context.MODE_PRIVATE)
    private val listSerializer = ListSerializer(Account.serializer())

    /**
     * Absent or undecodable JSON yields an empty list instead of throwing, so a corrupt entry
     * reads as no accounts.
     */
    override fun accounts(): List<Account> =
        prefs.getString(ACCOUNTS, null)
            ?.let { runCatching { dordarexJson.decodeFromString(listSerializer, it) }.getOrNull() }
            ?: emptyList()

    /**
     * Falls back to a default Bindings() the same way when absent or undecodable.
     */
    override fun bindings(): Bindings =
        prefs.getString(BINDINGS, null)
            ?.let { runCatching { dordarexJson.decodeFromString(Bindings.serializer(), it) }.getOrNull() }
            ?: Bindings()

    /**
     * Both entries go into one editor and are applied together, asynchronously, fully replacing
     * the previous values.
     */
    override fun save(accounts: List<Account>, bindings: Bindings) {
        prefs.edit()
            .putString(ACCOUNTS, dordarexJson.encodeToString(listSerializer, accounts))
            .putString(BINDINGS, dordarexJson.encodeToString(Bindings.serializer(), bindings))
            .apply()
    }

    override fun apiKey(accountID: String): String? = secrets.get(keyName(accountID))

    override fun setAPIKey(accountID: String, key: String) {
        secrets.set(keyName(accountID), key)
    }

    /**
     * Rewrites the list without the id, passes bindings through as read, then deletes the stored
     * key. An unknown id only re-saves the same data.
     */
    override fun removeAccount(accountID: String) {
        save(accounts().filterNot { it.id == accountID }, bindings())
        secrets.remove(keyName(accountID))
    }

    companion object {
        private const val ACCOUNTS = "accounts"
        private const val BINDINGS = "bindings"
        /**
         * For example, id abc gives account.abc.apiKey.
         */
        fun keyName(accountID: String) = "account.$accountID.apiKey"
    }
}
