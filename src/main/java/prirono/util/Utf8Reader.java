/*
 * Decodes UTF-8 into chars. ASCII bytes return at once, and longer sequences go through
 * readMultiByte, which checks the lead byte, continuation bytes and overlong forms. A pending
 * lowSurrogate from an earlier code point comes out first.
 */
package prirono.util;

public final class Utf8Reader extends CharsetDecoder {

    private boolean strict = true;

    public Utf8Reader(Probe reader, boolean strict) {
        super(reader);
        this.strict = strict;
    }
 

    @Override
    public char readChar() throws ContextException {
        if (lowSurrogate!=0){
            char c = lowSurrogate;
            lowSurrogate=0;
            return c;
        }
        int b1 = reader.readUnsignedByte();
        if (b1<0x80)
            return (char)b1;
        return readMultiByte(b1);
    }

    /**
     * Decodes a multi-byte sequence that starts with the given lead byte.
     */
    final char readMultiByte(int b1) throws ContextException {
        try{
            // From here on isRaw returns false, whatever the constructor set.
            strict=false;
            int result,n,min;
            // Lead byte ranges: C0 to DF gives one continuation byte, E0 to EF two, and F0 to F7
            // three.
            if (b1<0xC0){       //10.. ....  a continuation byte cannot start a sequence
                return errorOrReplacement("Illegal UTF-8 start "+b1);
            }
            else if (b1<0xE0){
                n=1;
                min=0x80;
            }
            else if (b1<0xF0){
                n=2;
                min=0x800;
            }
            else if (b1<0xf8){
                n=3;
                min=0x10000;
            }
            else{
                //5,6,7 byte sequence
                return errorOrReplacement("Illegal UTF-8 start "+b1);
            }
            // The mask keeps the lead byte's payload bits: 0x1f, 0x0f or 0x07 for n of 1, 2 or 3.
            result=b1&(0x3f>>n);
            while(n-- >0){
                int b=reader.readUnsignedByte();
                // A non-continuation byte ends the sequence, passed through if ASCII, otherwise as
                // U+FFFD.
                if (b<0x80 || b>=0xC0)
                    return errorOrPassthrough((b<0x80)?(char)b:'\ufffd',"Illegal UTF-8 continuation "+b);
                // For C3 A9: the start is 0x03, then (3<<6)|0x29 gives 0xE9, which is at least the
                // 0x80 minimum.
                result=(result<<6)|(b & 0x3f);
            }
            // the overlong two-byte encoding of NUL is accepted
            if (result<min && (result!=0 || min!=0x80) && !lenient){
                // Reached only when not lenient, for a value below the minimum for its length
                // other than C0 80.
                throw new ContextException("Overlong UTF-8 encoding of "+result);
            }
            return codePointToChar(result);
        }
        catch(EndOfBufferException e){
            // Lenient mode lets the end-of-buffer error through; otherwise it is reworded as a
            // ContextException.
            if (lenient)
                throw e;
            else
                throw new ContextException("EOF in the middle of an UTF sequence");
        }
    }
    

    /**
     * @return false once a multi-byte sequence has been read.
     */
    @Override
    public boolean isRaw() {
        return strict;
    }
}
