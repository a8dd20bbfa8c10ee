/*
 * Keeps the multi-account store consistent by rewriting the account list and role bindings through
 * AccountStore.save and storing API keys per account id. upsert, migrateLegacy and
 * installTrialIfNeeded read the store's current accounts before deciding what to write. The two
 * migrations report their outcome through caller-supplied callbacks. bindingWarning, capable and
 * routeLabel only read the lists they are given.
 */
package dordarex.android.storage

import dordarex.brain.ProviderConfig
import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import dordarex.brain.capabilities.Capability
import dordarex.brain.capabilities.Migration
import dordarex.brain.capabilities.RoleBinding
import dordarex.brain.capabilities.TrialAccount
import dordarex.protocol.localized
import dordarex.session.AccountStore
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.util.UUID
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/**
 * 多账户一次性装配：
 * ①存一个账户 + ②存它的 API Key（同 id）+ ③把还没指派的槽默认上它。
 */
object AccountSetup {
    /**
     * None of these exceptions are caught here, so a failure in save or setAPIKey reaches the
     * caller.
     */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun upsert(store: AccountStore, account: Account, key: String?, bindDefaultRoles: Boolean = true) {
        val current = store.accounts()
        // An existing id is replaced in place, keeping list order, and a new id is appended, so
        // repeated calls never duplicate an account.
        val updated = if (current.any { it.id == account.id })
            current.map { if (it.id == account.id) account else it }
        else current + account
        var bindings = store.bindings()
        if (bindDefaultRoles) {
            // With no text models the fallback's model id is an empty string.
            val fallback = RoleBinding(account.id, account.textModelChoices.firstOrNull()?.id ?: "")
            // Only empty director or editor slots take the fallback, and slots already bound to
            // any account are kept.
            bindings = bindings.copy(
                director = bindings.director ?: fallback,
                editor = bindings.editor ?: fallback,
            )
        }
        store.save(updated, bindings.healed(updated))
        // A null or blank key skips the call, so a key already stored for this id is left alone;
        // otherwise whitespace is trimmed.
        if (!key.isNullOrBlank()) store.setAPIKey(account.id, key.trim())
    }

    /** 绑定失效文案：绑定的账户已不在列表里时返回提示，否则为 null。 */
    fun bindingWarning(title: String, binding: RoleBinding?, accounts: List<Account>): String? {
        if (binding == null) return null
        // For example, a binding to id "b" warns against accounts [a] and returns null against [a,
        // b].
        return if (accounts.any { it.id == binding.accountID }) null else localized("%s绑定的账户已删除，请重选", title)
    }

    /** 厂商服务里包含该能力的账户。 */
    fun capable(capability: Capability, accounts: List<Account>): List<Account> =
        accounts.filter { capability in it.vendor.services }

    /** 某能力行的文字段：路由下拉里"自动（…）"括号内的显示名。 */
    fun routeLabel(capability: Capability, accounts: List<Account>, routes: Map<Capability, String>): String {
        // This capability's own route is dropped before resolving, and a null result shows the
        // localized "none" text.
        val autoAccount = Bindings(routes = routes.filterKeys { it != capability })
            .resolve(capability, accounts)
        return localized("自动（%s）", autoAccount?.displayLabel ?: localized("无"))
    }

    /**
     * 把旧版单槽凭据转成多账户。只在账户库为空时迁一次，成功才清旧槽，失败旧钥保留重来。
     */
    fun migrateLegacy(
        store: AccountStore,
        legacyConfig: ProviderConfig?,
        legacyKey: String?,
        clearLegacy: () -> Unit,
        newID: () -> String = { UUID.randomUUID().toString() },
    ): Boolean {
        // A non-empty store means nothing is migrated, so the migration never repeats once any
        // account exists.
        if (store.accounts().isNotEmpty()) return false
        val config = legacyConfig ?: return false
        val key = legacyKey?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val (account, bindings) = Migration.fromLegacy(config, newID)
        // The key is stored first, and runCatching turns any thrown error into a false return.
        val result = runCatching { store.setAPIKey(account.id, key) }
        // 密钥没存住就不保存账户，下次再迁
        if (result.isFailure) return false
        store.save(listOf(account), bindings)
        // Runs only after save returns, so the legacy credentials are not cleared before the
        // account is persisted.
        clearLegacy()
        return true
    }

    /**
     * 装机赠送试用通道。密钥存不住的槽由 TrialAccount.plan 跳过；
     * 全部就绪后才把已装版本记为 3，否则下次启动重来。
     */
    fun installTrialIfNeeded(
        store: AccountStore,
        installedVersion: () -> Int,
        markInstalled: (Int) -> Unit,
        key: () -> String,
        removeKey: (String) -> Unit,
        newID: () -> String = { UUID.randomUUID().toString() },
    ): Boolean {
        // newID() is drawn on every call, and the callback stores key() under the planned id and
        // reports whether that succeeded.
        val plan = TrialAccount.plan(store.accounts(), store.bindings(), installedVersion(), newID()) { _, id ->
            runCatching { store.setAPIKey(id, key()) }.isSuccess
        }
        // Keys of the accounts the plan removed are deleted before the new list is saved.
        plan.removedAccountIDs.forEach(removeKey)
        if (plan.changed) store.save(plan.accounts, plan.bindings)
        // Records 3 only when the plan is complete, and the return value says whether the store
        // was rewritten.
        if (plan.complete) markInstalled(3)
        return plan.changed
    }
}
