package prirono;

import java.math.BigInteger;

import prirono.util.ContextException;
import prirono.util.OctoBuffer;
import prirono.util.xml.XmlResolver;

/**
 * The octoSAKE key exchange as the intercom handshake uses it: the offer carries our flags, the
 * signature our public value, and accepting the peer's pair yields the session keys. The
 * negotiation itself is done by a Charsets negotiator.
 */
public final class OctoSakeKey {
    private final Charsets negotiator;

    /**
     * @param key   our private key
     * @param flags the modes we support (1 checksum, 2 weak and 4 authenticated encryption)
     */
    public OctoSakeKey(BigInteger key, int flags) {
        negotiator = new Charsets(key, flags);
    }

    /**
     * Returns a buffer holding the flags we offer ("ican").
     */
    public OctoBuffer createOffer() {
        return negotiator.toBuffer();
    }

    /**
     * Writes our public value into the buffer.
     */
    public void sign(OctoBuffer out) {
        negotiator.writePublicValue(out);
    }

    /**
     * Completes the exchange with the peer's offered flags, its public key and its public value.
     */
    public ListenerWrapper accept(byte[] offer, BigInteger peerKey, byte[] publicValue) throws ContextException {
        return negotiator.negotiate(offer, peerKey, publicValue);
    }

    /**
     * Reads a public key from the attribute at path.
     */
    public static BigInteger readPublicValue(XmlResolver element, String path) throws ContextException {
        return Charsets.parseSecondValue(element, path);
    }

    /**
     * Reads a private key from the attribute at path.
     */
    public static BigInteger parseBigInteger(XmlResolver element, String path) throws ContextException {
        return Charsets.parseFirstValue(element, path);
    }
}
