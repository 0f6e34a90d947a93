package app.crypto;

/**
 * Hands out the one DataCipher that stored authorization tokens are sealed with.
 */
public final class CipherProvider {
    private static final DataCipher CIPHER = new DataCipher();

    private CipherProvider() {
    }

    public static DataCipher getCipher() {
        return CIPHER;
    }
}
