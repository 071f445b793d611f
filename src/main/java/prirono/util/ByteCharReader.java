/*
 * Decodes one char from four input units that form a code point, the first unit being the lowest
 * eight bits, and returns any pending lowSurrogate before reading anything new.
 */
package prirono.util;

public final class ByteCharReader extends CharsetDecoder {

        public ByteCharReader(Probe reader) {
            super(reader);
        }

        @Override
        public char readChar() throws ContextException {
            // A nonzero lowSurrogate is returned and cleared before any further input is read.
            if (lowSurrogate!=0){
                char c = lowSurrogate;
                lowSurrogate=0;
                return c;
            }
            int a = reader.readUnsignedByte();
            int b = readUnit();
            int c = readUnit();
            int d = readUnit();
            // Little-endian assembly: with a=0x41 and b, c, d all 0 the code point is 0x41.
            int i = (d<<24)+(c<<16)+(b<<8)+a;
            return codePointToChar(i);
        }

}
