package dordarex.brain.capabilities

import dordarex.brain.ProviderConfig

/**
 * 老版单 provider 配置（[ProviderConfig]：`name` + `baseURL` + 共用 `model`）→ 新模型（[Account] + [Bindings]）的迁移。
 *
 * 迁移只把形状换一遍，取值保留：
 * - 老 `name=="MiniMax"`        → [Account] `vendorID = MINIMAX`。
 * - 老 `name=="火山引擎"`       → 若 `baseURL` 含 `/api/plan` → [VendorID.ARK_AGENT_PLAN]；否则
 *                                  [VendorID.ARK_PAY_AS_YOU_GO]。
 * - 其它 `name`                 → `vendorID = CUSTOM`，`baseURL`/`model` 原样保留。
 *
 * [Bindings]：director 与 editor 都绑到**同一 account + 原 `model`**。
 *
 * [fromLegacy] 是纯函数，每次生成一份全新 account + ID（[newID] 可注入，默认 UUID）。
 */
object Migration {

    /** 由老 provider `name` 判定新 [VendorID]（见 kdoc 表）；未知/自定义名 → [VendorID.CUSTOM]。 */
    fun vendorID(config: ProviderConfig): VendorID = when (config.name) {
        "MiniMax" -> VendorID.MINIMAX
        "火山引擎" -> if (config.baseURL.contains("/api/plan")) VendorID.ARK_AGENT_PLAN else VendorID.ARK_PAY_AS_YOU_GO
        else -> VendorID.CUSTOM
    }

    /**
     * 把老配置换成 [Account] + [Bindings]（director 与 editor 绑同一 account + 原 `model`）。
     *
     * @param newID 生成 account 唯一 ID；默认随机 UUID。
     */
    @OptIn(kotlin.uuid.ExperimentalUuidApi::class)
    fun fromLegacy(
        config: ProviderConfig,
        newID: () -> String = { kotlin.uuid.Uuid.random().toString() },
    ): Pair<Account, Bindings> {
        // One ID is generated and shared by the account and both role bindings, so the bindings
        // always reference the account returned with them.
        val accountID = newID()
        val vendorID = vendorID(config)
        // For CUSTOM the catalog is not consulted: the legacy name becomes the display name and
        // the baseURL is always stored as an override.
        val account = if (vendorID == VendorID.CUSTOM) {
            Account(
                id = accountID,
                vendorID = VendorID.CUSTOM,
                label = config.name,
                textBaseURL = config.baseURL,
            )
        } else {
            // 仅当老 baseURL 与目录默认不同才落 override，保持「无 override = 沿用目录」的语义。
            val vendor = VendorCatalog.vendor(vendorID)
            // The display name comes from the catalog, not the legacy name. The comparison is
            // exact string equality, so a URL differing only by a trailing slash still becomes an
            // override.
            Account(
                id = accountID,
                vendorID = vendorID,
                label = vendor.displayName,
                textBaseURL = if (config.baseURL == vendor.textBaseURL) null else config.baseURL,
            )
        }
        // A single RoleBinding instance serves both director and editor, and both keep the legacy
        // model ID unchanged.
        val binding = RoleBinding(accountID = accountID, model = config.model)
        return account to Bindings(director = binding, editor = binding)
    }
}
