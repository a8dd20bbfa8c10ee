package dordarex.brain.capabilities

import kotlinx.serialization.Serializable

/**
 * 角色默认绑定与逐能力路由。null = 用户未配置；`routes` 空 = 逐能力按探测结果兜底。全部可序列化。判「冷启动缺省」用 `== Bindings()`（默认全空）。
 */
@Serializable
data class Bindings(
    /** 导演默认绑定。 */
    val director: RoleBinding? = null,
    /** 剪辑师默认绑定。 */
    val editor: RoleBinding? = null,
    /** 逐能力路由：capability → account.id。`routes[cap]` 存在优先它，缺则退 [Account.probes] 过滤。 */
    val routes: Map<Capability, String> = emptyMap(),
) {
    /**
     * 为未选 model 的导演/剪辑师绑定补上其账号的首个文本 model；`routes` 不动。
     */
    fun healed(accounts: List<Account>): Bindings = copy(
        director = heal(accounts, director),
        editor = heal(accounts, editor),
    )

    /** model 为空时，用绑定账号的首个文本 model 补齐；model 非空、账号不存在或无可选 model 时原样返回。 */
    private fun heal(accounts: List<Account>, binding: RoleBinding?): RoleBinding? {
        binding ?: return null
        if (binding.model.isNotEmpty()) return binding
        val acct = accounts.firstOrNull { it.id == binding.accountID } ?: return binding
        // Empty choices keep the model empty.
        val first = acct.textModelChoices.firstOrNull() ?: return binding
        return binding.copy(model = first.id)
    }

    /**
     * 解析能力的生效号：先取 `routes` 指定且支持该能力的号，否则取探测为 OK 的首个号，再否则取首个支持该能力的号。
     */
    fun resolve(capability: Capability, accounts: List<Account>): Account? {
        val candidates = accounts.filter { it.vendor.services.containsKey(capability) }
        // A route id that is absent or names an account without this capability is ignored, and
        // selection falls through to the probe results.
        routes[capability]?.let { id -> candidates.firstOrNull { it.id == id }?.let { return it } }
        // Unprobed or non-OK accounts remain the last fallback, so the result is null only when no
        // account supports the capability.
        return candidates.firstOrNull { it.probes[capability]?.status == ProbeResult.Status.OK }
            ?: candidates.firstOrNull()
    }
}
