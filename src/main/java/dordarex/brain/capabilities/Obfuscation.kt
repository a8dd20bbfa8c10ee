package dordarex.brain.capabilities

/**
 * 字节的简单 XOR 混淆，纯算法，无平台依赖。
 *
 * **不是密码学安全**：知道 salt 即可还原。
 */
object Obfuscation {

    /**
     * XOR [bytes] 与 [salt]（**自反**：同一函数既混淆也反混淆）。salt 为空则原样返回。
     */
    fun xor(bytes: ByteArray, salt: ByteArray): ByteArray {
        // Returns the same array, not a copy.
        if (salt.isEmpty()) return bytes
        // The salt repeats cyclically. For example, 5 bytes with a 2-byte salt use salt[0],
        // salt[1], salt[0], salt[1], salt[0].
        return ByteArray(bytes.size) { i ->
            (bytes[i].toInt() xor salt[i % salt.size].toInt()).toByte()
        }
    }

    /** [bytes] 经解 [salt] 后按 UTF-8 译回字符串。 */
    fun reveal(bytes: ByteArray, salt: ByteArray): String {
        return xor(bytes, salt).decodeToString()
    }
}
