/*
 * Adapts a ByteWriter to java.io.OutputStream so stream-based code can write straight into it;
 * each write overload forwards to its ByteWriter counterpart.
 */
package prirono.util;

import java.io.OutputStream;

public final class BufferOutputStream extends OutputStream {

    private final ByteWriter writer;

    public BufferOutputStream(ByteWriter writer) {
	this.writer = writer;
    }

    public void write(int b) {
	writer.writeByte((byte) b);
    }

    public void write(byte[] b) {
	writer.writeBytes(b);
    }

    public void write(byte[] b, int off, int len) {
	writer.writeBytesRange(b, off, len);
    }
}
