/*
 * Builds the DeepSeek trial account and migrates stored accounts and role bindings onto it. plan
 * returns its inputs untouched once the installed version reaches currentVersion; otherwise it
 * drops MiniMax trials, reuses or installs a DeepSeek trial through installKey, clears a stale
 * music route, then moves rebindable director and editor roles onto the trial.
 */
package dordarex.brain.capabilities

import dordarex.protocol.localized
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/** 试用账号的创建、绑定与版本迁移。 */
object TrialAccount {
    /** 试用迁移的版本号；已装版本不低于它时 [plan] 不再改动。 */
    const val currentVersion = 3

    /** 导演与制片共用的试用模型。 */
    const val MODEL = "deepseek-flash"

    /** 试用账号的展示名（本地化）。 */
    val label: String get() = localized("爱剪试用")

    // 试用账号：DeepSeek 厂商、标记为试用，其余字段取默认值。
    fun account(id: String): Account {
        return Account(
            id, VendorID.DEEPSEEK, label,
            isTrial = true,
        )
    }

    /** 把试用账号补到**导演和制片**中尚未绑定的角色上。 */
    fun binding(existing: Bindings, trialID: String): Bindings {
        // Unlike plan, this only fills empty roles and keeps roles bound to deleted or old trial
        // accounts.
        val trial = RoleBinding(trialID, MODEL)
        return existing.copy(
            director = existing.director ?: trial, // 只补空角色，不挤掉已绑
            editor = existing.editor ?: trial,
        )
    }

    /**
     * 试用迁移计划：移除 MiniMax 试用账号，确保存在一个 DeepSeek 试用账号（需要时通过 [installKey] 安装），
     * 清掉指向已不存在账号的音乐路由，并把可改绑的导演/制片绑到试用账号。
     */
    fun plan(
        accounts: List<Account>,
        bindings: Bindings,
        installedVersion: Int,
        textID: String = newID(),
        installKey: (Slot, String) -> Boolean,
    ): Plan {
        // complete is true here, so a caller already at version 3 or above is never asked to
        // install a key.
        if (installedVersion >= currentVersion) {
            return Plan(accounts, bindings, changed = false, complete = true, removedAccountIDs = emptyList())
        }
        // Collected before MiniMax removal, so roles bound to any former trial count as
        // rebindable.
        val oldTrialIDs = accounts.filter { it.isTrial }.map { it.id }.toSet()
        val removed = accounts.filter { it.isTrial && it.vendorID == VendorID.MINIMAX }.map { it.id }
        val next = accounts.filter { it.id !in removed }.toMutableList()
        var trialID = next.firstOrNull { it.isTrial && it.vendorID == VendorID.DEEPSEEK }?.id
        // installKey runs only when no DeepSeek trial survives; if it returns false, trialID stays
        // null, roles stay as they are and the plan reports complete = false.
        if (trialID == null && installKey(Slot.TEXT, textID)) {
            next.add(account(textID))
            trialID = textID
        }
        val liveIDs = next.map { it.id }.toSet()

        // 空位、旧试用账号或已失效账号上的角色都可改绑到试用账号。
        fun rebindable(binding: RoleBinding?): Boolean =
            binding == null || binding.accountID in oldTrialIDs || binding.accountID !in liveIDs

        // liveIDs already includes a newly added trial, so the route is dropped only when it names
        // an account missing from next, such as a removed MiniMax trial.
        val musicRoute = bindings.routes[Capability.MUSIC]
        var nextBindings = if (musicRoute != null && musicRoute !in liveIDs) {
            bindings.copy(routes = bindings.routes - Capability.MUSIC)
        } else {
            bindings
        }
        // Example: a director on a user account that still exists keeps it, while an editor that
        // is unbound or on a removed MiniMax trial moves to the trial.
        if (trialID != null) {
            val trial = RoleBinding(trialID, MODEL)
            nextBindings = nextBindings.copy(
                director = if (rebindable(nextBindings.director)) trial else nextBindings.director,
                editor = if (rebindable(nextBindings.editor)) trial else nextBindings.editor,
            )
        }
        return Plan(
            next,
            nextBindings,
            changed = next != accounts || nextBindings != bindings,
            complete = trialID != null,
            removedAccountIDs = removed,
        )
    }

    @OptIn(ExperimentalUuidApi::class)
    private fun newID(): String = Uuid.random().toString()

    data class Plan(
        val accounts: List<Account>,
        val bindings: Bindings,
        val changed: Boolean,
        val complete: Boolean,
        val removedAccountIDs: List<String>,
    )

    enum class Slot {
        TEXT,
    }
}
