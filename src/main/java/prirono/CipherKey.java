package prirono;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * An AES block cipher key seen as a ByteChannel: write(data, offset) encrypts the block that starts
 * at offset in place and available() gives the block size. The key is the given bytes, cut down
 * to the longest AES key length (32, 24 or 16 bytes) they hold.
 */
public final class CipherKey implements ByteChannel {

    private static final int BLOCK_SIZE = 16;

    private final Cipher cipher;

    public CipherKey(byte[] key, int offset, int length) {
        int keyLength;
        if (length >= 32) {
            keyLength = 32;
        } else if (length >= 24) {
            keyLength = 24;
        } else if (length >= 16) {
            keyLength = 16;
        } else {
            throw new IllegalArgumentException("Key of " + length + " bytes is too short for AES");
        }
        try {
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, offset, keyLength, "AES"));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Encrypts the block of available() bytes at offset in place.
     */
    public void write(byte[] data, int offset) {
        try {
            synchronized (cipher) {
                cipher.doFinal(data, offset, BLOCK_SIZE, data, offset);
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @return the block size in bytes
     */
    public int available() {
        return BLOCK_SIZE;
    }
}
