/*
 * Resolves accounts and role bindings into director and editor text models plus a map of usable
 * service capabilities, then renders a three-line prompt section from that map. The constructor
 * computes everything once: text models via textModelFor, and services by walking capabilityOrder
 * and skipping any capability whose account, vendor spec or model does not resolve. promptText
 * reads the current services, so reassigning that var changes its output.
 */
package dordarex.brain.capabilities

import dordarex.brain.ProviderConfig

/**
 * 按账号与绑定解析出的当前实际可用的能力清单。
 * 绑定按角色存（Director / Editor / 各 Capability）。
 */
class CapabilityManifest(accounts: List<Account>, bindings: Bindings) {
    data class TextModel(
        val accountID: String,
        val config: ProviderConfig,
        val vision: Boolean,
        val forcedToolChoice: Boolean,
        val maxTokens: Int?
    )
    data class ServiceBinding(
        val accountID: String,
        val vendorName: String,
        val spec: ServiceSpec,
        val model: String
    )

    val director: TextModel? = textModelFor(accounts, bindings.director)
    val editor: TextModel? = textModelFor(accounts, bindings.editor)
    /**
     * Holds only capabilities that fully resolved; a missing key means unavailable.
     */
    var services: Map<Capability, ServiceBinding>

    init {
        val built = mutableMapOf<Capability, ServiceBinding>()
        for (c in capabilityOrder) {
            val acct = bindings.resolve(c, accounts) ?: continue   // 角色槽绑定无或失效 → 不可用
            val spec = acct.vendor.services[c] ?: continue          // 账号供应商不提供此能力 → 不可用
            val model = acct.serviceModel(c) ?: continue            // 模型绑定无或失效 → 不可用
            // The vendorName field is filled from the account's label.
            built[c] = ServiceBinding(acct.id, acct.label, spec, model)
        }
        services = built
    }

    companion object {
        val capabilityOrder: List<Capability> = listOf(
            Capability.MUSIC, Capability.IMAGE, Capability.TTS, Capability.VIDEO
        )

        /** 把 RoleBinding(accountID,model) 解析为可直接调用的 TextModel；任一环缺失则 null。 */
        private fun textModelFor(accounts: List<Account>, binding: RoleBinding?): TextModel? {
            if (binding == null) return null
            // Takes the first account whose id matches; a stale id yields null.
            val acct = accounts.find { it.id == binding.accountID } ?: return null
            val cfg = acct.textConfig(binding.model) ?: return null
            return TextModel(acct.id, cfg, acct.modelSupportsVision(binding.model),
                acct.vendor.supportsForcedToolChoice, acct.vendor.maxOutputTokens)
        }
    }

    /**
     * 系统提示里「本次可用能力段落」（三行）：可用 / 不可用 / 约束。只列 [exposed] 里的项，
     * 按 [capabilityOrder] 排序；[exposed] 为空时返回空串。
     * 仅当 MUSIC 暴露时才在约束行追加 musicMood 提示。
     */
    fun promptText(exposed: Set<Capability>): String {
        // Order comes from capabilityOrder, not from exposed: exposed {VIDEO, MUSIC} gives [MUSIC,
        // VIDEO].
        val ordered = capabilityOrder.filter { it in exposed }
        if (ordered.isEmpty()) return ""
        val avail = ordered.mapNotNull { c ->
            val b = services[c] ?: return@mapNotNull null
            "${c.displayName}（${b.vendorName} ${b.model}）"
        }
        // Every ordered item lands in exactly one list: avail if it is in services, unavail
        // otherwise.
        val unavail = ordered.filter { it !in services }.map { it.displayName }
        val availText = if (avail.isEmpty()) "无" else avail.joinToString("、")
        val unavailText = if (unavail.isEmpty()) "无" else unavail.joinToString("、")
        // musicMood 提示按清单里是否有配乐服务分流。
        val moodRule = if (Capability.MUSIC in exposed) {
            "方案不要依赖不可用的能力" + if (services[Capability.MUSIC] == null)
                "；没有配乐能力：musicMood 留空，方案说明和交代里都不要提配乐" else
                "；没有配乐能力时 musicMood 填「不配乐」"
        } else "方案不要依赖不可用的能力"
        return listOf(
            "本次可用能力：$availText。",
            "不可用：$unavailText。",
            "$moodRule。"
        ).joinToString("\n")
    }
}
