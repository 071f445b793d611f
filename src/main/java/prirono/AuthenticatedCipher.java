package prirono;

import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

/**
 * The session keys of an octoSAKE negotiation that chose authenticated encryption: every packet
 * is encrypted and authenticated with AES in EAX mode, its sequence number being the nonce.
 * Outgoing numbers count away from zero in the direction of the order and incoming ones in the
 * other; numbers whose low 32 bits are zero are never used for packets, so the confirmations
 * take those (1 << 32 in our direction, -1 << 32 in the peer's).
 */
public final class AuthenticatedCipher implements ListenerWrapper {

    /** Bytes of authentication tag on each packet. */
    private static final int TAG_LENGTH = 16;

    /** Sent before the flags in the authenticated header. */
    private static final int MODE = 4;

    private final AeadEncryptor coder;
    private final int step;
    private long nextOut;
    private long nextIn;
    /** What to tell about the chosen mode, or null. */
    final String name;

    /**
     * @param negotiator the negotiation the keys come from
     * @param order      positive or negative, telling the two sides apart
     * @param key        the cipher key hashed from the shared secret
     * @param peerFlags  the modes the peer offered
     * @param name       a remark on the chosen mode, or null
     */
    public AuthenticatedCipher(Charsets negotiator, int order, CipherKey key, int peerFlags, String name) {
        step = order > 0 ? 1 : -1;
        nextOut = step;
        nextIn = -step;
        this.name = name;
        coder = new AeadEncryptor(key, TAG_LENGTH);
        // Both ends authenticate the same header: the mode and the flags both of them offer.
        OctoBuffer header = new OctoBuffer();
        header.writeInt(MODE);
        header.writeInt(Charsets.flagsOf(negotiator) & peerFlags);
        coder.applyHeader(header, true);
    }

    public void writeConfirmation(OctoBuffer out) {
        coder.encryptPacket(((long) step) << 32, out);
    }

    public void verify(DataBlock confirmation) throws ContextException {
        coder.decryptPacket(((long) -step) << 32, confirmation);
    }

    public int encodeNext(OctoBuffer packet) {
        long number = nextOut;
        do {
            nextOut += step;
        } while ((int) nextOut == 0); // Always skipping 0
        coder.encryptPacket(number, packet);
        return (int) number;
    }

    public int decodeNext(DataBlock packet) throws ContextException {
        long number = nextIn;
        do {
            nextIn -= step;
        } while ((int) nextIn == 0); // Always skipping 0
        coder.decryptPacket(number, packet);
        return (int) number;
    }

    @Override
    public String toString() {
        return "octoSAKE authenticated encryption" + (name == null ? "" : " (" + name + ")");
    }

    public int getMode() {
        return MODE;
    }
}
