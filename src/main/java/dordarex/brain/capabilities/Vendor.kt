/*
 * Describes one vendor's endpoints, model suggestions and the services it offers.
 */
package dordarex.brain.capabilities

/** 厂商元数据。 */
data class Vendor(
    val id: VendorID,
    val displayName: String,
    val textBaseURL: String?,                    // 可为 null
    val suggestedModels: List<ModelSuggestion>,
    val services: Map<Capability, ServiceSpec>,  // 未列出 = 该 vendor 不提供
    val supportsModelList: Boolean = false,
    val supportsForcedToolChoice: Boolean = true,
    val maxOutputTokens: Int? = null,
) {
    /**
     * TEXT always comes first even when services lacks it; the others follow enum declaration
     * order.
     */
    val capabilities: List<Capability>
        get() = listOf(Capability.TEXT) + Capability.entries.filter { it != Capability.TEXT && services.containsKey(it) }
}
