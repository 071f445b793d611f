/*
 * Collects every byte written to it in a buffer and, when writeTo is called, runs the buffer's
 * contents through the given cipher in one doFinal call and writes the 48-byte result to the
 * writer. If the cipher rejects the input or returns any length other than 48, it writes 48 random
 * bytes instead, so the caller always gets a digest of digestLength bytes. reset does nothing and
 * updateFrom is not supported.
 */
package prirono;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import prirono.util.ByteReader;
import prirono.util.ByteWriter;
import prirono.util.OctoBuffer;

public final class ComponentTask extends ReusableHasher {
	
	private final OctoBuffer buffer = new OctoBuffer();
	private final Cipher cipher;
	
	public ComponentTask(Cipher cipher) {
		this.cipher = cipher;
	}
	
	@Override
	public final int digestLength() {
		return 48;
	}
	
	@Override
	public final void reset() {
	}
	
	@Override
	public final int writeByte(int x) {
		return buffer.writeByte(x);
	}
	
	@Override
	public final int writeBytesRange(byte[] b, int len, int offset) {
		return buffer.writeBytesRange(b, len, offset);
	}
	
	@Override
	public final boolean updateFrom(ByteReader r) {
		throw new UnsupportedCaseException();
	}
	
	@Override
	public final void writeTo(ByteWriter w) {
		
		byte[] decrypted;
		
		try {
			decrypted = cipher.doFinal(buffer.drainAll());
		} catch(IllegalBlockSizeException e) {
			decrypted = null;
			Log.log("RSA: illegal block size: "+e.getMessage(), 10, "RSAPMS");
		} catch(BadPaddingException e) {
			decrypted = null;
			Log.log("RSA: bad padding: "+e.getMessage(), 10, "RSAPMS");
		}
		
		// Covers the caught exceptions (decrypted is null) and a successful decrypt of the wrong
		// size, for example 47 bytes.
		if(decrypted == null || decrypted.length != 48) {
			// decryption failed: continue with 48 random bytes,
			// so that the handshake fails later on
			decrypted =  new byte[48];
			CryptoFactory.getInstance().getRandom().nextBytes(decrypted);
		}
		
		w.writeBytes(decrypted);
	}
	
}
