/*
 * Runs one side of the octoSAKE key negotiation in the group of a fixed 1024-bit prime with
 * generator 2. The constructor draws a random private exponent and computes the public value that
 * writePublicValue sends, while toBuffer supplies our flags. negotiate then combines the other
 * party's flags, key and public value with the stored x to derive a shared secret. It returns the
 * ListenerWrapper chosen by the flags both sides support. parseFirstValue and parseSecondValue
 * read keys from configuration, each checking its own two-byte magic prefix.
 */
package prirono;

import java.math.BigInteger;
import java.security.SecureRandom;

import prirono.util.AttributeParser;
import prirono.util.ByteUtils;
import prirono.util.ContextException;
import prirono.util.EndOfBufferException;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlResolver;

/**
 * State of one octoSAKE key negotiation.
 */
public final class Charsets {
    /**
     * Filled once by the static block and shared by all negotiations; every modPow below reduces
     * by it.
     */
    static final BigInteger PRIME;
    static final BigInteger GENERATOR;

    static {
        // The 16 longs below fill exactly the 128 bytes of this buffer.
        OctoBuffer buffer = new OctoBuffer(128);
        // The 1024-bit prime, written in 64-bit parts
        buffer.writeLong(-5755950698943829350L);
        buffer.writeLong(-5298210339897272752L);
        buffer.writeLong(1140077691959795037L);
        buffer.writeLong(-3117895349749612923L);
        buffer.writeLong(-3779901641652737888L);
        buffer.writeLong(-6171273147976897509L);
        buffer.writeLong(5120576507425036316L);
        buffer.writeLong(4977744708354659200L);
        buffer.writeLong(-3929976565454848331L);
        buffer.writeLong(-326304511641788212L);
        buffer.writeLong(189877613640441430L);
        buffer.writeLong(-5139470224797473597L);
        buffer.writeLong(5084576527621357007L);
        buffer.writeLong(319870965848723623L);
        buffer.writeLong(6606896865998995177L);
        buffer.writeLong(-5585512097076920569L);
        // Signum 1 reads the bytes as an unsigned number, so a first long with its top bit set
        // does not give a negative prime.
        PRIME = new BigInteger(1, buffer.toByteArray());
        GENERATOR = BigInteger.valueOf(2);
    }

    public static BigInteger parseFirstValue(XmlResolver element, String path2) throws ContextException {
        // Both parsers share parseKeyNode and differ only in the magic they require, so a key
        // stored under the other magic is rejected.
        return parseKeyNode((short) 0xb001, element, path2);
    }

    public static BigInteger parseSecondValue(XmlResolver element, String path2) throws ContextException {
        return parseKeyNode((short) 0xb002, element, path2);
    }

    /**
     * Paired with the other party's key: it enters the exponent of the shared secret, multiplied
     * by our hash.
     */
    private final BigInteger x;
    private final BigInteger privateExponent;
    private final byte[] publicValue;
    /**
     * Our supported mode bits; negotiate keeps only those the other party also sets.
     */
    private final int flags;

    public Charsets(BigInteger x, int flags) {
        SecureRandom random = CryptoFactory.getInstance().getSecureRandom();
        this.x = x;
        // new BigInteger(80, random) lies in [0, 2^80); setting bit 10 makes it at least 1024, so
        // the exponent is never zero.
        privateExponent = new BigInteger(80, random).setBit(10);
        // Computed once, so every call to writePublicValue sends the same bytes; toByteArray is
        // two's complement, so a value with its top bit set gets a leading zero byte.
        publicValue = Charsets.GENERATOR.modPow(privateExponent, Charsets.PRIME).toByteArray();
        this.flags = flags;
    }

    public void writePublicValue(OctoBuffer out) {
        out.writeBytes(publicValue);
    }

    /**
     * Returns a buffer holding the supported flags.
     */
    public OctoBuffer toBuffer() {
        OctoBuffer r = new OctoBuffer();
        r.writeInt(flags);
        return r;
    }

    /**
     * Completes the octoSAKE negotiation given the other party's part of it.
     *
     * @param linkData        Flags of the other party in the first four bytes, or null.
     * @param clientPublicKey The other party's key.
     * @param theirLevel2Data The other party's public value.
     * @throws ContextException if the public value is out of range, no common mode exists or both hashes are equal.
     */
    public ListenerWrapper negotiate(byte[] linkData, BigInteger clientPublicKey, byte[] theirLevel2Data) throws ContextException {
        // Read as unsigned and reduced by PRIME, so the range checks below apply to the residue
        // actually used.
        BigInteger zValue = new BigInteger(1, theirLevel2Data).mod(Charsets.PRIME);

        // Together with the next check this rejects the residues 0, 1 and P-1; anything from 2 to
        // P-2 passes.
        if (zValue.compareTo(BigInteger.ONE) <= 0) throw new ContextException("Z must not be zero or one!");
        if (zValue.add(BigInteger.ONE).compareTo(Charsets.PRIME) == 0) throw new ContextException("Z must not be P-1!");

        // One hasher for this negotiation: computeHash feeds both orderings through it, and the
        // HMAC branch below uses it as its base digest.
        ReusableHasher2 hasher = CryptoFactory.createSecureKey();

        // The other side computes the same two hashes with the roles swapped, so its order has the
        // opposite sign to ours.
        BigInteger uYours = computeHash(hasher, publicValue, theirLevel2Data); // Hash of our value, then theirs
        BigInteger uTheirs = computeHash(hasher, theirLevel2Data, publicValue); // Hash of their value, then ours
        int order = uYours.compareTo(uTheirs);

        // Equal hashes would give both sides order 0, so the negotiation stops here.
        if (order == 0) throw new ContextException("U == u; possible parrot attack?");

        // Compute the shared secret
        BigInteger secretBase = zValue.multiply(clientPublicKey.modPow(uTheirs, Charsets.PRIME));
        // Together with the line above: the secret is (Z * B^uTheirs)^(a + uYours * x) mod P, with
        // Z their public value, B their key and a our private exponent.
        BigInteger exponent = privateExponent.add(uYours.multiply(x));
        BigInteger sharedSecret = secretBase.modPow(exponent, Charsets.PRIME);
        byte[] sharedSecretData = sharedSecret.toByteArray();
        int peerFlags;

        // Without at least four bytes of flags from the other side, only mode bit 1 is assumed for
        // them.
        if (linkData == null || linkData.length < 4)
            peerFlags = 1;
        else
            peerFlags = ByteUtils.getInt(linkData, 0);
        // Example: our flags 7 with no peer flags give 1 and take the HMAC branch; peer flags 3
        // give 3, where bit 2 is set and bit 4 is not, so the weak-encryption checksum is used.
        int flags = peerFlags & this.flags;

        if ((flags & 6) != 0) {
            // A fresh hasher whose digest of the shared secret becomes the cipher key; it is also
            // handed to the checksum wrapper.
            hasher = CryptoFactory.createSecureKey();
            hasher.update(sharedSecretData);
            byte[] digest = hasher.digest();
            CipherKey k = new CipherKey(digest, 0, digest.length);

            if ((flags & 4) == 0) // Checksum and weak encryption
                return new CipheredChecksum(order, hasher, k, "using weak crypto");
            else
                return new SequenceCoder(this, order, k, peerFlags);
        } else if ((flags & 1) != 0) {
            HmacDigest authenticator;
            try {
                // Block size 64 and output length 16, keyed with the whole shared secret over the
                // hasher made at the start of negotiate.
                authenticator = new HmacDigest(64, hasher, 16, sharedSecretData.length, new OctoBuffer(sharedSecretData));

            } catch (EndOfBufferException e) {
                throw new RuntimeException(e); // Should never happen
            }
            // The unencrypted note is attached only when we support more than mode bit 1 but the
            // common set fell back to it.
            ListenerWrapper r = new CipheredChecksum(order, authenticator, null, this.flags > 1 ? "communication not encrypted" : null);
            return r;
        }

        // Reached when the common flags have none of bits 1, 2 and 4, for example our flags 4
        // against peer flags 3.
        throw new ContextException("OctoSAKE protocol negotiation failed");
    }

    /**
     * @throws ContextException if the magic number is not correct.
     */
    private static BigInteger parseKey(short magic, byte[] data) throws ContextException {
        OctoBuffer buffer = new OctoBuffer(data);
        try {
            // The first two bytes must equal the expected magic; the rest, read as an unsigned
            // number, is the key.
            short xKey = buffer.readShort();
            if (xKey != magic) {
                // The char cast shows each value as unsigned 16 bits, so (short) 0xb001 prints as
                // b001 instead of a negative number.
                throw new ContextException("Bad octoSAKE key magic (expected " + Integer.toHexString((char) magic) + "; got " + Integer.toHexString((char) xKey) + ")");
            }
            return new BigInteger(1, buffer.readRest());
        } catch (EndOfBufferException e) {
            // Fewer than two bytes cannot hold the magic.
            throw new ContextException("Too short for octoSAKE key");
        }
    }

    private static BigInteger parseKeyNode(short magic, XmlResolver element, String path2) throws ContextException {
        byte[] keyData = AttributeParser.getBytes(element, path2);
        try {
            return parseKey(magic, keyData);
        } catch (ContextException e) {
            // Rethrown with the element and path so the message names the setting that held the
            // bad key.
            throw new ContextException(element, path2, e.getMessage());
        }
    }

    /**
     * Computes a hash suitable for use in an octoSAKE protocol negotiation.
     */
    private BigInteger computeHash(ReusableHasher2 hasher, byte[] part1, byte[] part2) {
        hasher.update(part1);
        hasher.update(part2);
        OctoBuffer hash = new OctoBuffer(hasher.digestLength());
        hasher.digestTo(hash);
        // Keeps the last 6 bytes, read as unsigned: 0 to 2^48 - 1, which the + 1 below shifts to 1
        // to 2^48, so the hash is never zero.
        hash.skip((long) (hash.length() - 6)); // Use only the last 48 bits of the hash
        return new BigInteger(1, hash.readRest()).add(BigInteger.ONE);
    }

    /**
     * Gives code outside this class read access to a negotiator's flags.
     */
    static int flagsOf(Charsets negotiator) {
        return negotiator.flags;
    }
}
