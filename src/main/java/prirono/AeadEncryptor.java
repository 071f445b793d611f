package prirono;

import java.security.MessageDigest;

import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

/**
 * Authenticated encryption of packets in EAX mode over a block cipher: the packet number is the
 * nonce, the header fed through applyHeader is authenticated with every packet, the data is
 * encrypted in counter mode and a tag of tagLength bytes is appended. The three OMAC values use
 * the tweaks 0 (nonce), 1 (header) and 2 (data), as CmacMac computes them.
 */
public final class AeadEncryptor
{
	private final ByteChannel cipher;
	private final int blockSize;
	private final int tagLength;
	private final CmacMac nonceMac;
	private final CmacMac headerMac;
	private final CmacMac dataMac;
	/** OMAC of the header, or of the empty header until one is complete. */
	private final byte[] headerTag;
	private final byte[] nonceBytes = new byte[8];

	/**
	 * @param cipher    the block cipher
	 * @param tagLength bytes of tag appended to each packet; at most the block size
	 */
	public AeadEncryptor(ByteChannel cipher, int tagLength)
	{
		this.cipher = cipher;
		this.blockSize = cipher.available();
		if (tagLength < 1 || tagLength > blockSize)
			throw new IllegalArgumentException("Tag length " + tagLength + " not in 1.." + blockSize);
		this.tagLength = tagLength;
		nonceMac = new CmacMac(cipher, (byte) 0);
		headerMac = new CmacMac(cipher, (byte) 1);
		dataMac = new CmacMac(cipher, (byte) 2);
		headerTag = new byte[blockSize];
		CmacMac.computeFinalBlock(headerTag, 0, cipher, (byte) 1);
	}

	/**
	 * Feeds the unread bytes of the buffer to the header. The header may come in several parts;
	 * the part with complete set ends it, and from then on it is authenticated with every packet.
	 */
	public void applyHeader(OctoBuffer header, boolean complete)
	{
		byte[] bytes = header.readRest();
		headerMac.writeBytesRange(bytes, 0, bytes.length);
		if (complete)
			headerMac.readInto(headerTag, 0);
	}

	/**
	 * Encrypts the unread bytes of the buffer in place and appends the tag.
	 */
	public void encryptPacket(long nonce, OctoBuffer packet)
	{
		byte[] n = nonceTag(nonce);
		int length = packet.remaining();
		byte[] data = packet.copy().readRest();
		byte[] stream = keyStream(n, length);
		for (int i = 0; i < length; i++)
			data[i] ^= stream[i];
		packet.write(packet.position(), length, stream);
		byte[] tag = tag(n, data, length);
		packet.writeBytesRange(tag, 0, tagLength);
	}

	/**
	 * Checks the tag at the end of the block, decrypts the data before it in place and drops the
	 * tag from the block.
	 *
	 * @throws ContextException if the block is too short or the tag does not match
	 */
	public void decryptPacket(long nonce, DataBlock packet) throws ContextException
	{
		int total = packet.remaining();
		if (total < tagLength)
			throw new ContextException("packet too short for authentication tag");
		int length = total - tagLength;
		byte[] data = packet.copy().readRest();
		byte[] n = nonceTag(nonce);
		byte[] expected = tag(n, data, length);
		byte[] received = new byte[tagLength];
		System.arraycopy(data, length, received, 0, tagLength);
		byte[] computed = new byte[tagLength];
		System.arraycopy(expected, 0, computed, 0, tagLength);
		if (!MessageDigest.isEqual(computed, received))
			throw new ContextException("packet authentication failed");
		packet.write(packet.position(), length, keyStream(n, length));
		packet.truncate((long) tagLength);
	}

	/**
	 * OMAC with tweak 0 of the nonce's eight bytes, big-endian.
	 */
	private byte[] nonceTag(long nonce)
	{
		for (int i = 7; i >= 0; i--)
		{
			nonceBytes[i] = (byte) nonce;
			nonce >>>= 8;
		}
		nonceMac.writeBytesRange(nonceBytes, 0, 8);
		byte[] n = new byte[blockSize];
		nonceMac.readInto(n, 0);
		return n;
	}

	/**
	 * Counter mode key stream of length bytes, the counter starting at the nonce tag.
	 */
	private byte[] keyStream(byte[] n, int length)
	{
		byte[] stream = new byte[length];
		byte[] counter = new byte[blockSize];
		System.arraycopy(n, 0, counter, 0, blockSize);
		byte[] block = new byte[blockSize];
		for (int pos = 0; pos < length; pos += blockSize)
		{
			System.arraycopy(counter, 0, block, 0, blockSize);
			cipher.write(block, 0);
			System.arraycopy(block, 0, stream, pos, Math.min(blockSize, length - pos));
			// The counter is the whole block as a big-endian number.
			for (int i = blockSize - 1; i >= 0; i--)
			{
				if (++counter[i] != 0)
					break;
			}
		}
		return stream;
	}

	/**
	 * The full tag: nonce tag XOR header tag XOR the OMAC with tweak 2 of the ciphertext.
	 */
	private byte[] tag(byte[] n, byte[] ciphertext, int length)
	{
		byte[] t = new byte[blockSize];
		if (length == 0)
			CmacMac.computeFinalBlock(t, 0, cipher, (byte) 2);
		else
		{
			dataMac.writeBytesRange(ciphertext, 0, length);
			dataMac.readInto(t, 0);
		}
		for (int i = 0; i < blockSize; i++)
			t[i] ^= n[i] ^ headerTag[i];
		return t;
	}
}
