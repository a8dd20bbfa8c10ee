package dordarex.android.storage

import dordarex.brain.capabilities.Obfuscation

/** 试用密钥，混淆存放，用时还原。 */
object TrialKey {
    private val salt = ByteArray(16)

    private val hidden = ByteArray(35)

    /**
     * Rebuilt from the two arrays on every call; nothing is cached.
     */
    fun reveal(): String = Obfuscation.reveal(hidden, salt)
}
