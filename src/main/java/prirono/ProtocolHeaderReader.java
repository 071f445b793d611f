/*
 * Reads and checks the header that comes before a message body. For version 1 no bytes are read:
 * the expected length becomes the content length, and the reader completes with 40001 at once. For
 * other versions a 10-byte ReadOperation is started as a child, with a ResultHandlingTask
 * attached. The static methods at the end let other classes in the package reach the private
 * checks and completion.
 */
package prirono;

import prirono.util.DataReader;
import prirono.util.EndOfBufferException;

public final class ProtocolHeaderReader extends prirono.syncexec2.TimedOperation {

    private ByteStream source;
    /**
     * A negative value turns off the length check in readHeader.
     */
    private long expectedLength;
    private boolean ping;
    private long contentLength;
    private boolean close;
    final ProtocolHeader header;

    public ProtocolHeaderReader(final ProtocolHeader header, final ByteStream source, final long expectedLength) {
        super(source.getComponent());

        this.header = header;
        this.expectedLength = expectedLength;
        this.source = source;
    }

    @Override
    protected void doStart() {
        if (ProtocolHeader.getVersion(header) == 1) {
            // With version 1 and an expected length of 0, the message is treated as a close.
            contentLength = this.expectedLength;

            if (contentLength == 0) {
                close = true;
            }

            complete(40001);
        } else {
            final prirono.syncexec2.ReadOperation reader = new prirono.syncexec2.ReadOperation(this.source, 10);
            // The read is added as a child and given its completion task before start, so its end
            // cannot be missed.
            addChild(reader);
            reader.whenDone(new ResultHandlingTask(this, reader));
            reader.start();
        }
    }

    /**
     * Read header.
     *
     * @param reader
     * @return true if the header has been accepted
     */
    private boolean readHeader(final DataReader reader) {
        try {
            int version = reader.readByte();

            if (version != ProtocolHeader.getVersion(header)) {
                Log.log("Protocol version " + version + " does not match expected version " + ProtocolHeader.getVersion(header), 10, "httpstream");

                return false;
            }
        } catch (final EndOfBufferException e) {
            Log.log(e, "Error reading protocol version", 10, "httpstream");

            return false;
        }

        try {
            int magicBytes = reader.readInt();

            if (magicBytes != ProtocolHeader.getSessionId(header)) {
                Log.log("Magic bytes " + magicBytes + " do not match expected " + ProtocolHeader.getSessionId(header), 10, "httpstream");

                return false;
            }
        } catch (final EndOfBufferException e) {
            Log.log("Error reading magic bytes", 10, "httpstream");

            return false;
        }

        try {
            this.contentLength = reader.readInt();

            // With an expected length of 100 and a read length of 80, the header is rejected. With
            // an expected length of -1, any length is accepted.
            if (this.expectedLength > -1 && this.contentLength != this.expectedLength) {
                Log.log("Content length " + this.contentLength + " does not match expected length " + this.expectedLength, 10, "httpstream");

                return false;
            }
        } catch (final EndOfBufferException e) {
            Log.log("Error reading content length", 10, "httpstream");

            return false;
        }

        try {
            int tmp = reader.readByte();
            // Type 0 means ping, 2 means close, and 1 means plain data. Both flags are set before
            // the check, so a rejected type leaves both false.
            ping = tmp == 0;
            close = tmp == 2;

            if (!ping && !close && tmp != 1) {
                Log.log("Message type " + tmp + " is not legal", 10, "httpstream");

                return false;
            }
        } catch (final EndOfBufferException e) {
            Log.log("Error reading msg type", 10, "httpstream");

            return false;
        }

        return true;
    }

    public boolean getPing() {
        return ping;
    }

    public boolean getClose() {
        return close;
    }

    public long getContentLength() {
        return contentLength;
    }

    static boolean propagateFailure(final ProtocolHeaderReader headerReader, final prirono.syncexec2.Outcome outcome) {
        return headerReader.finish(outcome);
    }

    /**
     * A static overload with the same name as the private check. It lets other classes in the
     * package run that check.
     */
    static boolean readHeader(final ProtocolHeaderReader headerReader, final DataReader reader) {
        return headerReader.readHeader(reader);
    }

    static boolean shutdown(final ProtocolHeaderReader headerReader, final int code) {
        return headerReader.complete(code);
    }

    /**
     * The header read failed: the reader ends with the final state of the read.
     */
    static boolean handleReadFailure(final ProtocolHeaderReader headerReader, final prirono.syncexec2.ReadOperation read) {
        // The read operation's final state, tagged "headerread", becomes this reader's result.
        return headerReader.shutdownWithStatusOf(read, "headerread");
    }
}
