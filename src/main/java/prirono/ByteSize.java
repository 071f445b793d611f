package prirono;

import prirono.util.ContextException;

/**
 * A number of bytes given as text: a whole number, optionally followed by a unit k, m or g
 * (powers of 1024, either case), e.g. "512", "64k" or "2M".
 */
public final class ByteSize {

	/**
	 * The number of bytes.
	 */
	public final long bytes;

	public ByteSize(String text) throws ContextException {
		String s = text.trim();
		long unit = 1;
		if (s.length() > 0) {
			char last = Character.toLowerCase(s.charAt(s.length() - 1));
			if (last == 'b' && s.length() > 1) {
				s = s.substring(0, s.length() - 1);
				last = Character.toLowerCase(s.charAt(s.length() - 1));
			}
			if (last == 'k') unit = 1024L;
			else if (last == 'm') unit = 1024L * 1024L;
			else if (last == 'g') unit = 1024L * 1024L * 1024L;
			if (unit != 1) s = s.substring(0, s.length() - 1).trim();
		}
		long n;
		try {
			n = Long.parseLong(s);
		} catch (NumberFormatException e) {
			throw new ContextException("Not a byte size: " + text);
		}
		if (n < 0) throw new ContextException("Negative byte size: " + text);
		this.bytes = n * unit;
	}

	public String toString() {
		return bytes + " bytes";
	}
}
