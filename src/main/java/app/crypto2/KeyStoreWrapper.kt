/*
 * Returns a symmetric key for an alias from the injected KeyStore, making a new one when none can
 * be used. All dependencies come lazily from Koin, and the keystore is loaded in init before any
 * lookup. getOrCreateKey generates a key through createSecretKey when the alias is absent, and
 * otherwise reads the stored SecretKeyEntry. If that read fails with an
 * UnrecoverableEntryException or a KeyStoreException, it logs the failure and a count read from
 * the token store, deletes the entry and generates a replacement.
 */
package app.crypto2

import android.content.Context
import android.security.KeyPairGeneratorSpec
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import app.common.BuildUtils
import app.di3.KoinPropertyHost
import app.jobs.KeyValueListener
import app.token.TokenStore
import java.math.BigInteger
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.UnrecoverableEntryException
import java.security.spec.AlgorithmParameterSpec
import java.util.Calendar
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.security.auth.x500.X500Principal
import org.koin.core.qualifier.named

internal class KeyStoreWrapper : KoinPropertyHost {

    private val tag = "AndroidKeyStoreWrapper"

    private val context by getKoin().inject<Context>()

    private val buildUtils by getKoin().inject<BuildUtils>()

    private val keyStore by getKoin().inject<KeyStore>()

    private val keyGenerator by getKoin().inject<KeyGenerator>()

    private val logger: KeyValueListener by getKoin().inject<KeyValueListener>()

    private val userInfoDbOperationHelper by getKoin().inject<TokenStore>(qualifier = named("userInfoDBHelperName"))

    init {
        // Before the keystore can be accessed, it must be loaded.
        keyStore.load(null)
    }

    /**
     * Generates a new secret key for the given alias.
     */
    private fun createSecretKey(alias: String): SecretKey {
        logger.onStarted(tag, "!@ creating keystore entry for alias...")
        // From Marshmallow on, the key is for GCM without padding, and randomized encryption is
        // not required, so callers may supply their own IV. Earlier versions build a
        // certificate-style spec whose subject embeds the alias.
        val alg: AlgorithmParameterSpec = if (buildUtils.isMarshmallowOrLater()) {
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setRandomizedEncryptionRequired(false)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        } else {
            val start = Calendar.getInstance()
            val end = Calendar.getInstance()
            // The validity window runs from the moment of creation to 30 years later.
            end.add(Calendar.YEAR, 30)

            KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSerialNumber(BigInteger.ONE)
                .setSubject(X500Principal("CN=$alias CA Certificate"))
                .setStartDate(start.time)
                .setEndDate(end.time)
                .build()
        }
        keyGenerator.init(alg)
        return keyGenerator.generateKey()
    }

    fun getOrCreateKey(alias: String): SecretKey {
        if (!keyStore.containsAlias(alias)) return createSecretKey(alias)
        logger.onStarted(tag, "!@ keystore alias exists...")
        try {
            val entryResult = keyStore.getEntry(alias, null)
            // A null entry or an entry of another type fails this cast, and the catch below
            // rethrows that error rather than recovering.
            return (entryResult as KeyStore.SecretKeyEntry).secretKey
        } catch (e: Exception) {
            // Only unrecoverable-entry and keystore errors lead to regeneration; any other
            // exception propagates to the caller.
            if (e !is UnrecoverableEntryException) {
                if (e !is KeyStoreException)
                    throw e
            }
            logger.onFailed(tag, "!@ Exception while getting entry from keystore")
            val c = userInfoDbOperationHelper.getAttemptCount()
            logger.onStarted(tag, "!@ deleted $c from database")
            // A failed delete is only logged, and a key is still generated for the same alias.
            try {
                keyStore.deleteEntry(alias)
            } catch (kex: KeyStoreException) {
                logger.onFailed(tag, "!@ keyStoreException while deleting entry from keystore")
                kex.printStackTrace()
            }
            return createSecretKey(alias)
        }
    }
}
