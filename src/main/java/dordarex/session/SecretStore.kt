/*
 * Declares a name-keyed store for API key strings: set writes a value under a name, get reads one
 * back, and remove drops it.
 */
package dordarex.session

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

/**
 * API key 的存储接口，按名字存取。
 */
public interface SecretStore {
    /**
     * Only set declares checked exceptions, all JDK keystore, cipher and I/O types, so Java
     * callers of set must handle them while get and remove declare none.
     */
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
    public fun set(
        name: String,
        value: String,
    )

    /**
     * The result is nullable, so callers must handle a name with no value.
     */
    public fun get(name: String): String?

    public fun remove(name: String)
}
