/*
 * Serializable snapshot of one project's footage editing state, whose cut versions are picked out
 * through a current-version id.
 */
package dordarex.footage.model

import dordarex.protocol.ChatMessage
import dordarex.protocol.UsageRecord
import kotlinx.serialization.Serializable

/**
 * Only projectID has no default, so decoding accepts input where any other field is absent.
 */
@Serializable
data class FootageDocument(
    val projectID: String,
    val indexes: Map<String, FootageIndex> = emptyMap(),
    val diagnosis: FootageDiagnosis? = null,
    val chosenOption: CutOption? = null,
    val goal: String? = null,
    /** Cut versions. */
    val versions: List<FootageVersion> = emptyList(),
    val currentVersionID: String? = null,
    /** Chat history. */
    val messages: List<ChatMessage> = emptyList(),
    val usage: List<UsageRecord> = emptyList(),
) {
    /**
     * Scans versions on every read; null when the id is null or matches nothing, and the first
     * match wins if ids repeat.
     */
    val currentVersion: FootageVersion? get() = currentVersionID?.let { id -> versions.firstOrNull { it.id == id } }
}
