/*
 * Entry point for creating hashers and for a lazily created shared SecureRandom. The single
 * instance is a KeyVerifierFactory. createSecureKey asks it for type 12294 with no reader and
 * rethrows checked failures as RuntimeException. Subclasses implement create and can call
 * checkExtraByte to verify an extra byte read from the reader.
 */
package prirono;

import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;

import prirono.util.ContextException;
import prirono.util.DataReader;

public abstract class CryptoFactory
{
	private static final CryptoFactory INSTANCE = new KeyVerifierFactory();
	private static SecureRandom secureRandom;
	private static final Waitable LOCK = Waitable.create( "OctokeyRandom" );
	
	public static CryptoFactory getInstance()
	{
		return INSTANCE;
	}
	
	public static ReusableHasher2 createSecureKey()
	{
		try
		{
			return (ReusableHasher2)getInstance().create( (short)12294, null);			
		}
		catch (GeneralSecurityException ke)
		{
			throw new RuntimeException( ke );
		}
		catch (ContextException e)
		{
			throw new RuntimeException( e );
		}
	}
	
	protected static void checkExtraByte(DataReader reader, byte expected) throws ContextException
	{
		// Skipped when no reader is given, as with the null reader passed by createSecureKey.
		if (reader == null)
			return;
		byte actual = reader.readByte();
		if (actual != (expected))
			throw new ContextException( new StringBuilder().append( "Wrong extra byte " ).append( Integer.toHexString(actual&0xff)).append( "; expected " ).append( Integer.toHexString( expected&0xff )).toString() );
	}
	
	protected abstract ReusableHasher create(short type, DataReader reader) throws ContextException, NoSuchAlgorithmException, KeyException, NoSuchProviderException;

	public final SecureRandom getSecureRandom()
	{
		// Creation happens under LOCK, so concurrent first callers end up sharing one
		// SecureRandom.
		synchronized (LOCK)
		{
			if ( secureRandom == null )
				secureRandom = new SecureRandom();
		}
		return secureRandom;
	}
	
	public final Random getRandom()
	{
		// Returns the same SecureRandom object, typed as Random.
		return getSecureRandom();
	}
}
