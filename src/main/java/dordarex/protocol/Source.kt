/*
 * Serializable record of a source: its id, display name, modification date string and duration.
 */
package dordarex.protocol

import kotlinx.serialization.Serializable

@Serializable
data class Source(
    val id: String,
    val displayName: String,
    val modificationDate: String,
    val duration: Double
)
