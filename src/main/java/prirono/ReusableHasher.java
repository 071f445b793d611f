/*
 * Wraps a hash that can be restarted. digest collects the hash into an array sized to the digest
 * length. verify treats the input as data followed by a trailing digest.
 */
package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteWriter;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;
import prirono.util.Weigher;

/**
 * A hasher that can be reused; it is reset when a verification fails early.
 */
public abstract class ReusableHasher implements prirono.util.ByteWriter {

    public abstract int digestLength();

    public abstract void writeTo(ByteWriter badest);

    public final byte[] digest() {
        final byte[] res = new byte[this.digestLength()];
        final OctoBuffer badest = new OctoBuffer(res, 0, 0);
        this.writeTo(badest);
        // The assertion checks that writeTo filled the array exactly and that the buffer still
        // wraps the same array.
        if (badest.length() != this.digestLength() || badest.toArray() != res) {
            Assert.check(false, "prirono.crypto.ReusableHasherSigner.java(ReusableHasherSigner.java:83)");
        }
        return res;
    }

    public final boolean verify(final prirono.util.DataReader reader) {
        int dl = digestLength();
        // With less input than one digest, the hasher is reset and verification fails.
        if (reader.remaining() < dl) {
            reset();
            return false;
        }
        // The last digestLength() bytes are split off from the data before them.
        final DataReader sub = reader.copy();
        // With 20 bytes left and a digest length of 8, sub skips 12 and sits on the final 8 bytes.
        // reader is hashed, and then sub is passed to updateFrom.
        sub.skip((long) (sub.remaining() - dl));
        reader.truncate((long) dl);
        this.writeFrom(reader);
        return updateFrom(sub);
    }

    public final int writeFrom(final Weigher source) {
        return source.weigh(this);
    }

    public abstract boolean updateFrom(ByteReader reader);

    /**
     * Resets the signer.
     *
     */
    public abstract void reset();

    public abstract int writeBytesRange(byte[] buf, int offset, int length);

    public int writeByte(int b) {
        // Single bytes go through writeBytesRange using a one-element array.
        return writeBytesRange(new byte[]{(byte) b}, 0, 1);
    }

    public int writeBytes(byte[] buf) {
        return writeBytesRange(buf, 0, buf.length);
    }
}
