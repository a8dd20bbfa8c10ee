/*
 * Declares storage for accounts, capability bindings and per-account API keys. EditingSession
 * reads accounts and bindings to build its capability manifest and to tell trial accounts apart,
 * and it reads keys to build model and music clients. save writes accounts and bindings together.
 * Because setAPIKey is annotated with @Throws for the keystore and cipher exceptions, Java callers
 * see them as checked exceptions.
 */
package dordarex.session

import dordarex.brain.capabilities.Account
import dordarex.brain.capabilities.Bindings
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface AccountStore {
    fun accounts(): List<Account>
    fun bindings(): Bindings
    /**
     * A null result means no key is stored; EditingSession also treats an empty key as missing.
     */
    fun apiKey(accountID: String): String?

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun setAPIKey(accountID: String, key: String)
    fun removeAccount(accountID: String)
    fun save(accounts: List<Account>, bindings: Bindings)
}
