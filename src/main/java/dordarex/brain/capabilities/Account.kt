package dordarex.brain.capabilities

import dordarex.brain.ProviderConfig
import kotlinx.serialization.Serializable

/** An account: one vendor + optional per-capability model overrides + probe cache. */
@Serializable
data class Account(
    val id: String,
    val vendorID: VendorID,
    val label: String,
    val textBaseURL: String? = null,
    val modelOverrides: Map<Capability, String> = emptyMap(),
    val customVision: Boolean = false,                // CUSTOM vendor: does its default model accept images?
    val probes: Map<Capability, ProbeResult> = emptyMap(),
    val discoveredModels: List<DiscoveredModel> = emptyList(),
    val visionProbes: Map<String, Boolean> = emptyMap(),  // per-model vision verdicts
    val isTrial: Boolean = false,
) {
    /**
     * Looked up from the catalog on each access, so it is never serialized.
     */
    val vendor: Vendor get() = VendorCatalog.vendor(vendorID)

    /** What the brain (and the user) calls this account. Trial accounts use the trial label. */
    val displayLabel: String get() = if (isTrial) TrialAccount.label else label

    /** The text provider config for this account, or null when no base URL is known. */
    fun textConfig(model: String): ProviderConfig? =
        (textBaseURL ?: vendor.textBaseURL)?.let { ProviderConfig(label, it, model) }

    /**
     * Does this account's model accept images?
     * Resolution order:
     *  1. an explicit probe verdict for this model;
     *  2. the vendor's curated `suggestedModels` entry;
     *  3. the discovered [discoveredModels] text entry;
     *  4. CUSTOM vendors: the user's `customVision` fallback;
     *  5. otherwise false.
     */
    fun modelSupportsVision(model: String): Boolean {
        // A stored probe verdict wins even when false, overriding curated and discovered flags.
        visionProbes[model]?.let { return it }
        vendor.suggestedModels.find { it.id == model }?.let { return it.vision }
        // Only TEXT entries count, so a media model sharing the id is ignored.
        discoveredModels.find { it.capability == Capability.TEXT && it.id == model }?.let { return it.vision }
        if (vendorID == VendorID.CUSTOM) return customVision
        return false
    }

    /**
     * The chat-model picker rows: the vendor's curated `suggestedModels`, then any discovered
     * text models not already listed (from [discoveredModels]). A repeated discovered id never
     * shadows the curated row.
     */
    val textModelChoices: List<ModelSuggestion> get() {
        // Keeps first-seen order; duplicate ids inside the curated list are also dropped, keeping
        // the first.
        val seen = LinkedHashSet<String>()
        val curated = ArrayList<ModelSuggestion>()
        for (suggestion in vendor.suggestedModels) {
            if (seen.add(suggestion.id)) curated.add(suggestion)
        }
        for (model in discoveredModels) {
            if (model.capability == Capability.TEXT && seen.add(model.id)) {
                curated.add(ModelSuggestion(model.id, model.label, model.vision))
            }
        }
        return curated
    }

    /** Model choices for a media capability: the vendor's default + anything else discovered from this account. */
    fun serviceModelChoices(capability: Capability): List<String> {
        // Without a service spec the list is empty, even if models were discovered for that
        // capability.
        val spec = vendor.services[capability] ?: return emptyList()
        val ids = mutableListOf(spec.defaultModel)
        discoveredModels.filter { it.capability == capability }.forEach { if (it.id !in ids) ids.add(it.id) }
        return ids
    }

    /**
     * An override only counts when the vendor has a service spec for the capability; otherwise
     * null is returned even if an override is stored.
     */
    fun serviceModel(capability: Capability): String? {
        val spec = vendor.services[capability] ?: return null
        return modelOverrides[capability] ?: spec.defaultModel
    }
}
