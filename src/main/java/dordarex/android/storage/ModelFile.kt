package dordarex.android.storage

import kotlinx.serialization.Serializable

/** One file listed in a model manifest, with its size and SHA-256 digest. */
@Serializable
data class ModelFile(val path: String, val size: Long, val sha256: String)
