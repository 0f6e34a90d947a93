/*
 * Encrypts and decrypts strings with an AES-GCM cipher and a key-store key, or passes them through
 * unchanged when the build flag for crypto is off. Dependencies are fetched lazily from the Koin
 * root scope. Construction reads the build flag and, when it is on, fetches or creates the key
 * once. encrypt turns UTF-8 bytes into Base64 cipher text and decrypt reverses that, so decrypt
 * accepts only strings produced by encrypt under the same key.
 */
package app.crypto;

import android.util.Base64;

import app.common.BuildUtils;
import app.crypto2.AesGcmCipher;
import app.crypto2.KeyStoreWrapper;
import app.di3.KoinPropertyHost;
import app.jobs.KeyValueListener;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;

import javax.crypto.SecretKey;

import org.koin.core.Koin;
import org.koin.core.scope.Scope;

import kotlin.Lazy;
import kotlin.LazyKt;

import kotlin.text.Charsets;

/**
 * Utility to encrypt/decrypt data using [AesGcmCipher]
 * The key is obtained from [KeyStoreWrapper] to perform operations.
 */
public final class CryptoProvider implements KoinPropertyHost {
	private final Lazy aemGcmCrypto;

	private final String tag = "CryptoProvider";

	private final Lazy keyStoreWrapper;

	private final String keyAlias = "amlauth";

	/**
	 * Set only in the constructor, and only when crypto is enabled; encrypt and decrypt raise an
	 * uninitialized-property error if it is still null.
	 */
	private SecretKey key;

	private final Lazy buildUtils;

	private final Lazy logger;

	public CryptoProvider() {
		// dependencies are resolved lazily from the Koin root scope
		Scope cryptoScope = getKoin().getScopeRegistry().getRootScope();
		// Each Lazy resolves its dependency on its first getValue, so a dependency is looked up
		// only when one of the private getters first needs it.
		aemGcmCrypto = LazyKt.lazy(() -> cryptoScope.get(Reflection.getOrCreateKotlinClass(AesGcmCipher.class), null, null));
		Scope keyStoreScope = getKoin().getScopeRegistry().getRootScope();
		keyStoreWrapper = LazyKt.lazy(() -> keyStoreScope.get(Reflection.getOrCreateKotlinClass(KeyStoreWrapper.class), null, null));
		Scope buildUtilsScope = getKoin().getScopeRegistry().getRootScope();
		buildUtils = LazyKt.lazy(() -> buildUtilsScope.get(Reflection.getOrCreateKotlinClass(BuildUtils.class), null, null));
		Scope loggerScope = getKoin().getScopeRegistry().getRootScope();
		logger = LazyKt.lazy(() -> loggerScope.get(Reflection.getOrCreateKotlinClass(KeyValueListener.class), null, null));

		// get the secret key
		if (getBuildUtils().isCryptoEnabled()) {
			// Every instance asks for the same fixed alias, so separate instances encrypt and
			// decrypt with the same key store entry.
			key = getKeyStoreWrapper().getOrCreateKey(keyAlias);
		}
	}

	public final String encrypt(final String plainText) {
		String data;

		if (getBuildUtils().isCryptoEnabled()) {
			 byte[] temp;

			AesGcmCipher aesGcmCipher = getAemGcmCrypto();
			// Encoding as UTF-8 matches the UTF-8 decoding in decrypt, so non-ASCII text
			// round-trips.
			byte[] bytes = plainText.getBytes(Charsets.UTF_8);
			SecretKey secretKey = key;
			if (secretKey == null) {
				Intrinsics.throwUninitializedPropertyAccessException("key");
			}
			temp = aesGcmCipher.encrypt(secretKey, bytes);
			// Base64.DEFAULT breaks long output into lines; decrypt decodes with the same flag, so
			// both sides agree on the format.
			data = Base64.encodeToString(temp, Base64.DEFAULT);
		} else {
			// With crypto off, the text is returned as is and the skip is reported through the
			// listener's failure callback.
			data = plainText;
			getLogger().onFailed(tag, "!@ not encrypting data...");
		}

        return data;
	}


	public final String decrypt(final String cipher) {
		String data;

		if (getBuildUtils().isCryptoEnabled()) {
			AesGcmCipher aesGcmCipher = getAemGcmCrypto();
			byte[] temp;
			SecretKey secretKey = key;
			if (secretKey == null) {
				Intrinsics.throwUninitializedPropertyAccessException("key");
			}

			// The input must be Base64 of what encrypt produced; exceptions from decoding or
			// decryption are not caught here and reach the caller.
			temp = aesGcmCipher.decrypt(secretKey,Base64.decode(cipher, Base64.DEFAULT));
			data = new String(temp, Charsets.UTF_8);
		} else {
			data = cipher;
			getLogger().onFailed(tag, "!@ not decrypting data...");
		}

        return data;
	}

	@Override
	public Koin getKoin() {
		return KoinPropertyHost.KoinPropertyHelper.resolveKoin(this);
	}

	private AesGcmCipher getAemGcmCrypto() {
		return (AesGcmCipher)this.aemGcmCrypto.getValue();
	}

	private KeyStoreWrapper getKeyStoreWrapper() {
		return (KeyStoreWrapper)this.keyStoreWrapper.getValue();
	}

	private BuildUtils getBuildUtils() {
		return (BuildUtils)this.buildUtils.getValue();
	}

	private KeyValueListener getLogger() {
		return (KeyValueListener)this.logger.getValue();
	}

}
