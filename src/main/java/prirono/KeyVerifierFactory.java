package prirono;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import prirono.util.ContextException;
import prirono.util.DataReader;

/**
 * The process's CryptoFactory: creates the hashers by their type code on top of the JRE's
 * message digests.
 */
public final class KeyVerifierFactory extends CryptoFactory
{
	/**
	 * SHA-256, 32 bytes of output; the secure hash of the key exchange.
	 */
	private static final short SHA256 = (short)12294;

	@Override
	protected ReusableHasher create(short type, DataReader reader) throws ContextException, NoSuchAlgorithmException
	{
		switch (type)
		{
		case SHA256:
			// A parameter reader, when given, must hold the digest's own code byte.
			checkExtraByte(reader, (byte)type);
			return new DigestWrapper(32, MessageDigest.getInstance("SHA-256"), 32);
		default:
			throw new NoSuchAlgorithmException("Unknown hasher type " + Integer.toHexString(type & 0xffff));
		}
	}
}
