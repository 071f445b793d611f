/*
 * ContextException with no context, declared by ByteReader.readUnsignedByte.
 */
package prirono.util;

public final  class EndOfBufferException extends ContextException {
    public EndOfBufferException() {
        super("End of buffer");
    }
    public EndOfBufferException(String _detail) {
        super(_detail);
    }
}
