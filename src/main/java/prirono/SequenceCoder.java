package prirono;

/**
 * Sequence number coder. Outgoing numbers advance in the direction of the
 * step and incoming numbers in the opposite direction; numbers whose low 32
 * bits are zero are never handed out. Each number is passed to the
 * underlying coder together with the packet data.
 *
 */
public final class SequenceCoder implements ListenerWrapper
{
	private final int step;
	private long nextOut, nextIn;
	private final AeadEncryptor coder;

	/**
	 * Creates a sequence coder and feeds the protocol header to its coder.
	 *
	 * @param direction
	 *            positive for ascending outgoing numbers, otherwise descending
	 *
	 */
	SequenceCoder(Charsets crypto, int direction,
			ByteChannel session, int protocolHeader)
	{
		// Each side counts away from zero: with a positive direction, outgoing numbers are 1, 2,
		// 3… and incoming ones -1, -2, -3….
		step = (direction > 0 ? 1 : -1);
		nextOut = step;
		nextIn = -step;
		coder = new AeadEncryptor(session, 5);
		// Feed the protocol header to the coder
		prirono.util.OctoBuffer protocolNonce = new prirono.util.OctoBuffer();
		protocolNonce.writeInt(4);
		// Both ends must feed the same masked header, or nothing will decode.
		protocolNonce.writeInt(Charsets.flagsOf(crypto) ^ protocolHeader);
		coder.applyHeader(protocolNonce, true);
	}

	@Override
	public int getMode()
	{
		return 5;
	}

	/**
	 * Encodes the buffer with the next outgoing number.
	 *
	 * @return the number used
	 */
	public int encodeNext(prirono.util.OctoBuffer bb)
	{
		// The full long goes to the coder, and only its low 32 bits are returned. Example: after
		// 0xFFFFFFFF, the value 0x100000000 has low bits 0, so it is skipped and 0x100000001 comes
		// next.
		long number = nextOut;
		do
		{
			nextOut += step;
		} while ((int) nextOut == 0); // Always skipping 0

		coder.encryptPacket(number, bb);
		return (int) number;
	}

	/**
	 * Decodes the block with the next incoming number.
	 *
	 * @return the number used
	 * @throws prirono.util.ContextException
	 */
	public int decodeNext(prirono.util.DataBlock block)
			throws prirono.util.ContextException
	{
		long nonce = nextIn;
		do
		{
			nextIn -= step;
		} while ((int) nextIn == 0); // Always skipping 0
		coder.decryptPacket(nonce, block);
		return (int) nonce;
	}

	/**
	 * Writes the confirmation of the handshake: an empty packet encoded with the number whose low
	 * 32 bits are zero in our direction, a number never used for data.
	 */
	public void writeConfirmation(prirono.util.OctoBuffer out)
	{
		coder.encryptPacket(((long) step) << 32, out);
	}

	/**
	 * Checks the peer's confirmation, encoded with the reserved number of its direction.
	 */
	public void verify(prirono.util.DataBlock confirmation)
			throws prirono.util.ContextException
	{
		coder.decryptPacket(((long) -step) << 32, confirmation);
	}
}
