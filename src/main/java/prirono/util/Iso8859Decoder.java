package prirono.util;

/**
 * Reader for the single-byte ISO-8859 charsets: part 1 (Western Europe) and part 2 (Central
 * Europe). Bytes below 0xA0 are the same in every part.
 */
public final class Iso8859Decoder extends CharsetDecoder {

    private final String table;

    /**
     * @param part the part of ISO-8859, 1 or 2
     */
    public Iso8859Decoder(int part, Probe reader) {
        super(reader);
        this.table = CODE_PAGE_TABLES[part];
    }

    @Override
    public char readChar() throws ContextException {
        int c = reader.readUnsignedByte() & 0xFF;
        if (c < 0xA0) {
            return (char) c;
        }
        return table.charAt(c - 0xA0);
    }
}
