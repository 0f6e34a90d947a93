/*
 * Seals and opens byte arrays with AES-GCM under one AndroidKeyStore key, which is created on
 * first use. encrypt puts the cipher-generated IV in front of the output, and decrypt takes it
 * back from the first 12 bytes. Both paths get the key through getOrCreateKey.
 */
package app.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-GCM under a key kept in the AndroidKeyStore. The output is the 12-byte IV the cipher chose,
 * then the ciphertext with its tag.
 */
public final class DataCipher {
    private static final String KEY_ALIAS = "CAS.AuthorizationKey";
    private static final int IV_LENGTH = 12;

    public byte[] encrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is given, so the cipher generates a fresh one for each call, and it must travel
        // with the output.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] sealed = cipher.doFinal(data);
        // With a 128-bit tag, 20 bytes of data seal to 36 bytes, and 48 bytes are returned.
        return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(cipher.getIV()).put(sealed).array();
    }

    public byte[] decrypt(byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Input shorter than 12 bytes fails here or in doFinal. Any altered byte makes doFinal
        // throw AEADBadTagException.
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, data, 0, IV_LENGTH));
        return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    }

    /**
     * Synchronized so that two first callers cannot both generate a key under the alias.
     */
    private static synchronized SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore must be loaded, with null, before it can be queried.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // The keystore requires randomized encryption by default, which is why encrypt lets the
        // cipher choose the IV.
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
