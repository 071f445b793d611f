package prirono.util;

import java.io.Writer;

/** 
 * Convenience helper class that can be used to abstract a {@link TextAppender} to a {@link Writer}.
 */
public final class AppendableWriter extends Writer {
    private final TextAppender textAppender;

    public AppendableWriter(final TextAppender stream) {
	textAppender = stream;
    }

    /**
     * Closing and flushing do nothing because every write goes straight to the appender.
     */
    public void close() {}

    public void flush() {}

    public void write(final char chars[], final int offset, final int length) {
	textAppender.appendChars(chars, offset, length);
    }

    @Override
    public void write(final int ch) {
	textAppender.appendChar((char) ch);
    }

    public void write(final String str, final int offset, final int length) {
	// Turns the offset and length into the appender's start and end range.
	textAppender.appendRange(str, offset, offset + length);
    }
}
