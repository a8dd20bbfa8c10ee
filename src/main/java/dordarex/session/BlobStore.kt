/*
 * Stores bytes under opaque path keys; callers treat a null read as missing.
 */
package dordarex.session

/**
 * Paths are opaque keys.
 */
interface BlobStore {
    fun exists(path: String): Boolean
    fun read(path: String): ByteArray?
    fun write(path: String, bytes: ByteArray)
    fun appendLine(path: String, line: String)
}
