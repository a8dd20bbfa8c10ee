package dordarex.session

/**
 * Visible only inside this module; paths are opaque keys.
 */
internal interface BlobStore {
    fun exists(path: String): Boolean
    fun read(path: String): ByteArray
    fun write(path: String, bytes: ByteArray)
    fun appendLine(path: String, line: String)
}
