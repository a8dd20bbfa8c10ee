/*
 * Holds one probe outcome as a serializable record: a status, a timestamp string and free-form
 * detail text.
 */
package dordarex.brain.capabilities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 探活结果——分清"密钥不对"和"开通的权限不够"。
 */
@Serializable
data class ProbeResult(
    val status: Status,
    val at: String,
    val detail: String,
) {
    /**
     * Serialized output uses the SerialName strings, so constants can be renamed without changing
     * the wire format.
     */
    @Serializable
    enum class Status {
        @SerialName("ok") OK,
        @SerialName("unauthorized") UNAUTHORIZED,
        @SerialName("notEnabled") NOT_ENABLED,
        @SerialName("failed") FAILED,
    }
}
