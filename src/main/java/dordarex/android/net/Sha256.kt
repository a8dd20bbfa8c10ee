/*
 * Computes a lowercase hex SHA-256 digest either from a byte array or from a file read in 64 KiB
 * chunks, which ModelDownloader compares with manifest hashes ignoring case.
 */
package dordarex.android.net

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

object Sha256 {
    fun of(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).buffered().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                digest.update(buf, 0, n)
            }
        }
        return digest.digest().hex()
    }

    fun of(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(bytes).hex()

    /**
     * Each byte becomes two lowercase hex digits, so a digest has 64 characters.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
