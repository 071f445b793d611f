package prirono;

import prirono.util.ByteReader;
import prirono.util.EndOfBufferException;
import prirono.util.OctoBuffer;

/**
 * An HMAC digest (RFC 2104) built on another digest.
 */
public final class HmacDigest extends ReusableHasher2 {
    private final ReusableHasher2 hash;
    private final byte[] pads;
    private final int blockSize;

    /**
     * Reads the key from the given reader and prepares the inner and outer pads.
     */
    public HmacDigest(int inputBlockSize, ReusableHasher2 digest, int length, int keyLength, ByteReader keyReader) throws EndOfBufferException {
        super(digest.digestLength(), length);
        hash = digest;
        blockSize = inputBlockSize;
        pads = new byte[2 * blockSize + Math.max(hash.digestLength(), 2 * length)];

        // A key no longer than a block is read straight into the pad area, so its zero tail serves
        // as the key padding.
        byte[] k = keyLength <= inputBlockSize ? pads : new byte[keyLength];

        // Throws EndOfBufferException when the reader holds fewer than keyLength bytes.
        if (keyReader.readBytesRange(k, 0, keyLength) != keyLength) throw new EndOfBufferException();

        // A key longer than a block is replaced by its digest
        if (keyLength > inputBlockSize) {
            hash.updateRange(k, 0, keyLength);
            hash.digestTo(new OctoBuffer(pads, 0, 0));
        }

        // Builds the outer pad from the key before the inner XOR changes the first block.
        for (int i = 0; i < inputBlockSize; i++) {
            pads[i + inputBlockSize] = (byte) (pads[i] ^ 0x5C);
            pads[i] ^= 0x36;
        }

        startInner();
    }

    @Override
    public int outputSize(int length) {
        return hash.outputSize(length);
    }

    @Override
    public int update(byte[] data) {
        return hash.update(data);
    }

    @Override
    public int updateRange(byte[] data, int offset, int length) {
        return hash.updateRange(data, offset, length);
    }

    private void startInner() {
        hash.updateRange(pads, 0, blockSize);
    }

    @Override
    public void reset() {
        hash.reset();
        startInner(); // Feed the inner pad so the next data goes into the inner digest
    }

    /**
     * Writes the inner digest after both pads, then starts the outer hash with the outer pad and
     * that digest.
     */
    private void finishInner() {
        hash.digestInto(pads, 2 * blockSize);
        hash.updateRange(pads, blockSize, blockSize + hashSize);
    }

    @Override
    public int digestInto(byte[] b, int off) {
        finishInner(); // Feed the outer pad and the inner digest
        int r = hash.digestInto(b, off);
        startInner(); // Start the next inner digest
        return r;
    }

    @Override
    protected byte[] digestBytes() {
        finishInner(); // Feed the outer pad and the inner digest
        byte[] r = hash.digestBytes();
        startInner(); // Start the next inner digest
        return r;
    }
}
