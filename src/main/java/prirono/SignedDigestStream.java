package prirono;

import java.security.InvalidKeyException;
import java.security.KeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Digests according to a java.security.Signature.
 */
public abstract class SignedDigestStream extends ReusableHasher {
    protected final PublicKey publicKey;
    protected final PrivateKey privateKey;
    protected final int digestLength;
    protected final Signature signature;

    /**
     * Creates a new digester.
     *
     * @param length     The length of digests that good signatures of the given signature algorithm have. Needed to implement digestLength()
     * @param algorithm  The algorithm that the digester computes. If this is created with a public key, verification of a digest is checked, otherwise digests are generated
     * @param publicKey  The public key that you verify received digests against, or null if you create them
     * @param privateKey The private key that you sign digests with, or null if you check received digests.
     */
    public SignedDigestStream(int length, Signature algorithm, PublicKey publicKey, PrivateKey privateKey) throws KeyException {
        digestLength = length;
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        signature = algorithm;
        if (publicKey != null) {
            // Exactly one key must be given; the mode cannot change later.
            if (privateKey != null) throw new KeyException("Both public and private");
            algorithm.initVerify(publicKey);
        } else if (privateKey != null) algorithm.initSign(privateKey);
        else throw new KeyException("Neither public nor private");
    }

    @Override
    public final int digestLength() {
        return digestLength;
    }

    @Override
    public final int writeByte(int data) {
        try {
            signature.update((byte) data);
        } catch (SignatureException e) {
            // Update only fails on an uninitialised Signature, which the constructor rules out, so
            // it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        return 1;
    }

    @Override
    public final int writeBytesRange(byte[] data, int start, int length) {
        try {
            signature.update(data, start, length);
        } catch (SignatureException e) {
            throw new RuntimeException(e);
        }
        return length;
    }

    @Override
    public final void reset() {
        try {
            // Re-initialising with the same key clears the data written so far and keeps the mode.
            if (publicKey != null) signature.initVerify(publicKey);
            else signature.initSign(privateKey);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }
}
