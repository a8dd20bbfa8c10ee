// Stand-in for the host: the "AndroidKeyStore" security provider that Android installs at process
// start and Robolectric lacks. Keys live in memory for the life of the process; the host (the
// start example, the tests) calls install() before the app runs, as the OS would.
package dordarex.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.InvalidAlgorithmParameterException
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private val keys: MutableMap<String, SecretKey> = Collections.synchronizedMap(mutableMapOf())

    /** Installs a fresh provider (replacing one left by an earlier sandbox). */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private const val NAME = "AndroidKeyStore"

    private class StandInProvider : Provider(NAME, "1.0", "AndroidKeyStore stand-in") {
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        /**
         * Both arguments are ignored here, whereas Android's AndroidKeyStore throws when given a
         * non-null stream or password.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Always null here, whereas Android's keystore reports each entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Generates an AES key and keeps it under the spec's alias, as the keystore does. */
    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val s = checkNotNull(spec) { "not initialized" }
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(random::nextBytes)
            // The key returned is a SecretKeySpec, so getEncoded gives its raw bytes, whereas keys
            // from Android's keystore return null there. The spec's purposes and block modes are
            // also not enforced.
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
        }
    }
}
