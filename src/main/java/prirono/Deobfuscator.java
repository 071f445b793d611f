package prirono;

import prirono.util.CharArrayBuilder;

/**
 * Turns the codes that stand for log texts back into text. This build's texts are plain
 * (OBFUSCATED is false), so the log uses NONE, which leaves text as it is.
 */
public interface Deobfuscator {

	/**
	 * Whether this build's log texts are codes.
	 */
	public static final boolean OBFUSCATED = false;

	/**
	 * Leaves text as it is.
	 */
	public static final Deobfuscator NONE = new Plain();

	/**
	 * Replaces the codes in the text, in place.
	 */
	void apply(CharArrayBuilder text);

	/**
	 * The deobfuscator of plain text: it changes nothing.
	 */
	static final class Plain implements Deobfuscator {
		public void apply(CharArrayBuilder text) {
		}
	}
}
