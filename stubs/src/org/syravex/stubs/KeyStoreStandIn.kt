// Stand-in for Android's "AndroidKeyStore" security provider, which the host (Robolectric) does not
// have: a KeyStore that keeps secret keys by alias in memory, and an AES KeyGenerator that stores
// the key it makes under the alias of its KeyGenParameterSpec. Ciphers stay the JDK's own.
package org.syravex.stubs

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
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class KeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "stand-in for Android's key store") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Keys::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Keys()
        })
        putService(object : Service(this, "KeyGenerator", "AES", Maker::class.java.name, null, null) {
            override fun newInstance(parameter: Any?): Any = Maker()
        })
    }

    class Keys : KeyStoreSpi() {
        /**
         * Returns the raw key; Android's key store hands back a key whose getEncoded is null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not the time the entry was made, which is what Android
         * gives.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) { keys[alias] = SecretKeySpec(key, "AES") }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("no certificates here")
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Maker : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { alias = (params as? KeyGenParameterSpec)?.keystoreAlias }
        /**
         * The key size and purposes in the spec are ignored here, while Android's generator
         * honours them.
         */
        override fun engineGenerateKey(): SecretKey = SecretKeySpec(random(32), "AES").also { key -> alias?.let { keys[it] = key } }
    }

    companion object {
        /**
         * Memory only: keys are lost when the process ends, unlike Android's store, which keeps
         * them.
         */
        private val keys = ConcurrentHashMap<String, Key>()

        /** Adds the provider once, before the app first seals a token. */
        fun install() { if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(KeyStoreStandIn()) }
    }
}
