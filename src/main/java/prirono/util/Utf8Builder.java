/*
 * Encodes appended text as UTF-8 bytes into an OctoBuffer, either created here or passed in by the
 * caller. Chars below 0x80 are written as single bytes; everything else goes through
 * encodeCodePoint.
 */
package prirono.util;

/** 
 * An implemtation of TextAppender which writes UTF-8 encoded text
 * into a binary buffer.
 */
public final class Utf8Builder extends TextAppender implements Weigher {
    public final OctoBuffer buffer;

    public Utf8Builder() {
	this.buffer = new OctoBuffer();
    }

    public Utf8Builder(final OctoBuffer buffer) {
	this.buffer = buffer;
    }

    @Override
    public TextAppender appendChar(final char element) {
	if (element < 0x80) {
	    buffer.writeByte(element);
	} else {
	    encodeCodePoint(buffer, element);
	}
	return this;
    }

    @Override
    public TextAppender appendCodePoint(final int codePoint) {
	encodeCodePoint(buffer, codePoint);
	return this;
    }

    /**
     * The lead byte carries the length marker (0xC0, 0xE0 or 0xF0) plus the top bits, and each
     * continuation byte holds 6 bits ORed with 0x80; for example, 0xE9 gives 0xC3 then 0xA9.
     */
    public static void encodeCodePoint(final OctoBuffer buf, final int codePoint) {
	if (codePoint <= 0x7F) {
	    buf.writeByte(codePoint); // Encode in 1 byte
	} else {
	    if (codePoint <= 0x7FF)
		buf.writeByte((codePoint >> 6) + 0xC0);// Encode in 2 byte
	    else {
		if (codePoint <= 0xFFFF)
		    buf.writeByte((codePoint >> 12) + 0xE0);// Encode in 3 byte
		else {
		    buf.writeByte((codePoint >> 18) + 0xF0);// Encode in 4 byte
		    buf.writeByte(((codePoint >> 12) & 63) | 0x80);
		}
		buf.writeByte(((codePoint >> 6) & 63) | 0x80);
	    }
	    buf.writeByte((codePoint & 63) | 0x80);
	}
    }

    @Override
    public TextAppender appendRaw(String input) {
	// Raw input is handed to buffer.writeString as it is, without passing through encodeCodePoint.
	buffer.writeString(input);
	return this;
    }

    public int weigh(ByteWriter stream) {
	return buffer.weigh(stream);
    }

    @Override
    protected void ensureCapacity(final int size) {
	buffer.ensureWritable(size);
    }

    public String toString() {
	return buffer.asString();
    }
}
