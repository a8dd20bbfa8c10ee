package dordarex.android.storage

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The files that make up a model release and how much space they need.
 *
 * [version] is whatever string identifies the release.
 */
@Serializable
data class ModelManifest(val version: String, val files: List<ModelFile>) {

    /**
     * Zero when the file list is empty.
     */
    val totalBytes: Long get() = files.sumOf { it.size }

    fun encode(): String = json.encodeToString(serializer(), this)

    companion object {
        // Extra keys in a manifest are skipped instead of failing decode, and encode() writes
        // indented multi-line JSON.
        private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

        fun decode(text: String): ModelManifest =
            json.decodeFromString(serializer(), text)
    }
}
