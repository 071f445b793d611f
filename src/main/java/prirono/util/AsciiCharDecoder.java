/*
 * Decodes 7-bit ASCII from a Probe, one byte per char.
 */
package prirono.util;

/** Reader for plain vanilla 7-bit ASCII.
 *
 */
public final class AsciiCharDecoder extends CharsetDecoder {

    public AsciiCharDecoder(Probe reader) {
        super(reader);
    }

    @Override
    public char readChar() throws ContextException {
        int c = reader.readUnsignedByte();
        // Bytes 0x80 to 0xFF go to errorOrPassthrough, with the byte value in the message.
        if (c < 0x80) {
            return (char) c;
        } else {
            return errorOrPassthrough((char) c, "Not 7-bit ASCII: " + c);
        }
    }
}
