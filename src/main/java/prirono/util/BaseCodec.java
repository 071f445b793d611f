package prirono.util;

import java.io.UnsupportedEncodingException;

import prirono.Assert;
import prirono.Log;

/**
 * <p>Encodes and decodes bytes to and from a power-of-two sized alphabet,
 * such as BASE64 or BASE16, with optional padding.</p>
 */
public final class BaseCodec
{

    // Different standards of BASE64
    public static final BaseCodec BASE64 = new BaseCodec(
	    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", '=');

    /**
     * BASE16 has four bits per symbol, so one byte encodes to exactly two symbols and no padding
     * is ever added; the '=' pad is only looked for while decoding.
     */
    public static final BaseCodec BASE16 = new BaseCodec(
	    "0123456789ABCDEF", '=');
    static {
	// Runs after BASE16 is built, so lowercase 'a'..'f' decode to the same values as 'A'..'F';
	// lowercase letters outside the alphabet stay -1.
	BASE16.aliasLowercase();
    }

    /**
     * Returns the hex value 0..15 of c, or -1 for any character that is not a hex digit in either
     * case, including all non-ASCII characters.
     */
    public static byte lookupSymbol(char c) {
	return (c < BASE16.decodeTable.length) ? BASE16.decodeTable[c] : -1;
    }
    /**
     * A Base64 alphabet using '.' and '-' instead of '+' and '/', without padding.
     */
    public static final BaseCodec BASE64_URL_SAFE = new BaseCodec(
	    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-", (char) 0xFFFF);
    // No padding

    private final int          bitsPerSymbol;
    private final int          symbolMask;
    private final byte[]       decodeTable;
    private final char[]       alphabet;
    private final char         padChar;
    private final int          padBlockSize;

    public BaseCodec(final String symbols, final char pad)
    {
        // The trailing-zero count equals log2 of the length only for a power of two; the check
        // below rejects every other length.
        bitsPerSymbol = Bits.highestBitIndex(symbols.length());
        symbolMask = (1 << bitsPerSymbol) - 1;
        if (symbols.length() != 1 << bitsPerSymbol) { //require power of two
            Assert.isTrue(false, "prirono.util.misc.StringCodec.java(StringCodec.java:83)");
        }
        alphabet = symbols.toCharArray();

        // Only ASCII symbols fit in this table; an alphabet character at or above 128 fails the
        // uniqueness check below.
        decodeTable = new byte[128];
        for (int i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (int i = 0; i < alphabet.length; i++) {
            final char c = alphabet[i];
            if (c >= decodeTable.length || decodeTable[c] != -1) { //require unique alphabet
                Assert.isTrue(false, "prirono.util.misc.StringCodec.java(StringCodec.java:91)");
            }
            decodeTable[c] = (byte) i;
        }

        padChar = pad;
	// 0xFFFF marks "no padding"; that value is never found by indexOf in ordinary text.
	if(pad == 0xFFFF) {
	    padBlockSize = 0; // No padding
	} else if ((bitsPerSymbol & (bitsPerSymbol - 1)) == 0) {
	    padBlockSize = 0;
	} else if (bitsPerSymbol == 6) {
	    padBlockSize = 4;
	} else {
	    padBlockSize = 8;
	}
    }

    private void aliasLowercase() {
	for(int c=(int)'a'; c <= (int)'z'; c++) {
	    if (c < decodeTable.length && decodeTable[c] < 0) {
		decodeTable[c] = decodeTable[c-32];
	    }
	}
    }

    public String encodeRange(final byte[] source, final int start, final int end)
    {
        if (start < 0 || start > end || end > source.length) {
            throw new IllegalArgumentException("Illegal beginIndex or endIndex");
        }

	// Rounds up to whole symbols, e.g. 5 bytes in BASE64 give (40+5)/6 = 7 symbols, padded to 8.
	final int outsize = ((end - start)*8+bitsPerSymbol-1)/bitsPerSymbol;
	final int outCount = padBlockSize == 0 ? outsize : ( (outsize % padBlockSize)== 0 ? outsize : (outsize/padBlockSize+1)*padBlockSize );
	final char[] dest = new char[outCount];

        int bitBuffer = 0;
        int bitsBuffered = 0;
        int iDest = -1;
        for (int i = start; i < end; i++)
        {
            bitBuffer = bitBuffer << 8 | (source[i] & 0xFF);
            bitsBuffered += 8;
            // With 8 bits added and at most 7 already buffered, at least one symbol can always be
            // written, so the loop body runs before the test.
            do {
                iDest++;
                dest[iDest] = alphabet[(bitBuffer >> (bitsBuffered -= bitsPerSymbol)) & symbolMask];
            }
            while (bitsBuffered >= bitsPerSymbol);
        }
        if (bitsBuffered != 0)
        {
            iDest++;
            // Leftover bits are shifted to the top of one last symbol and the low bits filled with
            // zeros, e.g. 2 leftover bits in BASE64 become bits 5..4.
            dest[iDest] = alphabet[(bitBuffer << (bitsPerSymbol-bitsBuffered)) & symbolMask];
        }
        // Fills the rest of the output with padChar; with no padding, iDest is already dest.length
        // - 1, so nothing is written.
        while (++iDest != dest.length) {
            dest[iDest] = padChar;
        }
        return new String(dest);
    }

    /**
     * Encodes a whole byte array.
     *
     * @param source The data to convert
     * @return the encoded string, or null if source is null
     */
    public String encode(final byte[] source){
	if(source==null) return null;
	return encodeRange(source, 0, source.length);
    }

    public String encodeBuffer(final BinaryData nio) {
        if (nio.isEmpty2()) {
            return encode(nio.toByteArray());
        } else {
            // Encodes the array from capacity() up to digestLength(), which encodeRange treats as
            // the start and end indices.
            return encodeRange(nio.toArray(), nio.capacity(), nio.digestLength());
        }
    }

    /**
     * Decodes an encoded string. When lenient, characters outside the
     * alphabet are skipped, and only such characters may follow the first
     * padding character; otherwise any of them is an error.
     *
     * @param source The encoded data as a string
     * @return decoded data
     * @throws ContextException if the data cannot be decoded
     */
    public byte[] decodeStrict(final String source, boolean lenient) throws ContextException
    {
	if (source==null) {
	    return null;
	}

        // Everything after the first pad may only be more pads (strict) or characters outside the
        // alphabet (lenient); decoding then goes on with the part before it.
        final int padPos = source.indexOf(padChar);
        if (padPos >= 0) {
            for (int i = padPos+1; i < source.length(); i++) {
                final char c = source.charAt(i);
                if (lenient ? (c < decodeTable.length && decodeTable[c] >= 0) : (c!=padChar)) {
                    throw new ContextException("Found '" + c + "' after first '" + padChar + "' pading");
                }
            }
    	    return decodeStrict(source.substring(0,padPos), lenient);
        }

    	// Upper bound on the output size; skipped characters make the result shorter, which is
    	// trimmed at the end.
    	final byte[] dest = new byte[source.length()*bitsPerSymbol>>3];

        int bitBuffer = 0;
        int bitsBuffered = 0;
        int iSrc = 0;
        int iDest = 0;
        int symbols = 0;
        char c;
        while (iSrc < source.length()) {
            c = source.charAt(iSrc);
            iSrc++;
            if (c >= decodeTable.length || decodeTable[c] < 0) {
                if (!lenient) {
                    throw new ContextException("Invalid character '" + c + "'" + " in encoding");
                } else {
                    continue;
                }
            }
            symbols++;
            bitBuffer = bitBuffer << bitsPerSymbol | decodeTable[c];
            bitsBuffered += bitsPerSymbol;
            if (bitsBuffered >= 8) {
                bitsBuffered -= 8;
                // Higher bits left in bitBuffer are dropped by the byte cast, so the buffer never
                // has to be cleared.
                dest[iDest] = (byte)(bitBuffer >> (bitsBuffered));
                iDest++;
            }
        }
        // A whole symbol left over means the symbol count cannot come from whole bytes, e.g. 5
        // BASE64 symbols hold 30 bits, one byte plus 6 more bits.
        if (bitsBuffered >= bitsPerSymbol) {
            throw new ContextException("A base" + (1<<bitsPerSymbol) + " sequence cannot have " + symbols + " symbols");
        }
        if (iDest == dest.length) {
	    return dest;
	} else {
	    // The decoded array did not fill the full number of bytes,
	    // e.g. when invalid characters were skipped.
	    final byte[] decResult = new byte[iDest];
	    System.arraycopy( dest, 0, decResult, 0, iDest );
	    return decResult;
	}
    }

    public byte[] decode(final String source) throws ContextException
    {
	return decodeStrict(source, false);
    }

    /**
     * Converts a string into bytes using {@link StringMisc#CHARSET_UTF8},
     * copying pure ASCII strings directly.
     *
     * @param str the string to convert
     * @return a byte array
     */
    public static byte[] stringToBytes(final String str) {
	try{
	final int len = str.length();
	for (int i = 0; i < len; i++) {
	    // Any char above 0x7F makes the string be encoded as UTF-8; pure ASCII is copied one byte
	    // per char.
	    if(str.charAt(i)>0x7F) {
		return str.getBytes(StringUtil.CHARSET_UTF8);
	    }
        }
        byte[] result = new byte[len];
        str.getBytes(0, len, result, 0);
	return result;
	} catch(final UnsupportedEncodingException e){
	    Log.log(e, "Cannot convert string to "+StringUtil.CHARSET_UTF8, 5, "StringMisc");
	    return str.getBytes();
	}
    }
    /**
     * Converts a byte array into a string using {@link StringMisc#CHARSET_UTF8}.
     * @param arr the array of bytes to convert
     * @return a string
     */
    public static String bytesToString(final byte arr[]) {
	return bytesToStringRange(arr, 0, arr.length);
    }
    public static String bytesToStringRange(final byte arr[], int start, int length) {
	try{
	for (int i = start; i < start+length; i++) {
	    // A negative byte is above 0x7F, so the data is decoded as UTF-8; pure ASCII is turned
	    // into chars one by one.
	    if(arr[i]<0) {
		return new String(arr, start, length, StringUtil.CHARSET_UTF8);
	    }
        }
	} catch(final UnsupportedEncodingException e){
	    //unlikely
	    Log.log(e, "Cannot convert string from "+StringUtil.CHARSET_UTF8, 5, "StringMisc");
	}
	// Deprecated constructor with high byte 0: each byte becomes the char with that value.
	return new String(arr,0,start,length);
    }

    /**
     * Converts a long to letters a-z.
     *
     * @param value The long to convert
     * @return String containing only letters
     */
    public static String longToLetters(long value){
	final int size=14;
	CharArrayBuilder result = new CharArrayBuilder(size +1);
	result.appendRepeated('a', size+1);
	// Bijective counting: single letters cover 26 values, two letters 26*26 more, and so on; e.g.
	// 26 becomes "aa" and 27 "ab".
	long t=26;
        int i =1;
        //compute i = number of characters (prepend 'a'), t as above
        while (value >= t)
        {
            value -= t;
            i++;
            t*=26;
        }
	for(int pos=size;;pos--){
	    int modulo=(int)(value%26);
	    // A negative input makes the remainder negative; it is moved into 0..25 so a letter is
	    // still written.
	    if(modulo<0) modulo+=26;
	    result.setCharAt(pos, (char)(97+modulo));
	    value=value/26;
	    if(value==0) break;
	}
	// The buffer is prefilled with 'a', so leading positions the loop never set read as 'a' to
	// give exactly i letters.
	return result.substring(size+1-i,size+1);
    }

    /**
     * Turns a sequence of hexadecimal digits separated by <code>:</code>s into an array of
     * bytes. Each column-separated sequence of hex digits is expected to be a value between 0
     * and 255.
     *
     * @param sourceString The hex string
     * @return the bytes, or null if a part is not a hex value between 0 and 255
     */
    public static byte[] parseColonHex(final String sourceString) {
        return parseDelimitedHex(sourceString, ':');
    }

    /**
     * Turns a sequence of hexadecimal digits separated by <code>delim</code>s into an array of
     * bytes. Each separated sequence of hex digits is expected to be a value between 0
     * and 255.
     *
     * @param sourceString The hex string
     * @param delim The delimiter
     * @return the bytes, or null if a part is not a hex value between 0 and 255
     */
    public static byte[] parseDelimitedHex(final String sourceString, final char delim){
        if (sourceString == null) {
            return null;
        }
        // A part that is empty or not hex makes parseInt throw, and the whole result becomes null.
        final String[] parts = StringUtil.split(sourceString, delim, false);
        final byte[] bytes = new byte[parts.length];

        for (int i = 0; i < parts.length; i++) {
            final int b;

            try {
                b = Integer.parseInt(parts[i], 16);
            } catch (final NumberFormatException nfe) {
                return null;
            }
            if(b < 0 || b > 255){
        	return null;
            }
            bytes[i] = (byte)b;
        }

        return bytes;
    }

    /**
     * <p>Makes a safe String of any raw string which can be understood
     * by {@link #decodeSafeString(String)}. The result only contains
     * letters, digits, '-', '_', '.' and '+'.</p>
     *
     * <p>Unsafe characters are put between '+' markers. Common punctuation
     * is mapped to a single letter, other characters are written as hex
     * digits, with subsequent hex values separated by '-'. The empty string
     * becomes "++".</p>
     */

    public static String encodeSafeString(final String raw) {
        if (isSafeString(raw)) {
            // The empty string is also "safe", but it is written as "++" so that it is still
            // marked as encoded.
            return (raw.length() == 0) ? "++" : raw;
        }

        final CharArrayBuilder safe = new CharArrayBuilder();
        boolean safeSection = false;
        boolean lastBlockEscaped = false;
        for (int i=0; i<raw.length(); i++) {
            final char c = raw.charAt(i);
            if (isSafeChar(c)) {
                if (safeSection) {
                    safe.appendChar2('+');
                }
                safe.appendChar2(c);
                safeSection = false;
            }
            else
            {
                if (!safeSection) {
                    safe.appendChar2('+');
                    safeSection = true;
                    lastBlockEscaped = false;
                }
                if (c >= ' ' && c < '0') {
                    // ' '..'/' map to 'G'..'V' (71 is 'G'); decodeSafeString reverses this.
                    safe.appendChar2((char) (c - ' ' + 71));
                    lastBlockEscaped = false;
                } else if (c > '9' && c <= '@') {
                    // ':'..'@' map to 'g'..'m' (103 is 'g').
                    safe.appendChar2((char) (c - 57 + 103));
                    lastBlockEscaped = false;
                } else {
                    if (lastBlockEscaped) {
                        // '-' separates two hex values in a row, since each can have any number of
                        // digits.
                        safe.appendChar2('-');
                    }
                    safe.appendString(Integer.toHexString(c));
                    lastBlockEscaped = true;
                }
            }
        }
        if (safeSection) {
            safe.appendChar2('+');
        }
        return safe.toString();
    }
		     
    // Numeric: 0 is 65536, a is 10+0 etc.
    // Special characters: + ends an escaped section, - separates hex values
    public static String decodeSafeString(final String safe) {
	// A string with no '+' has no escapes and is returned as it is.
	if (safe.indexOf('+')<0) {
	    return safe;
	}
	int inBlockPos=0;
	CharArrayBuilder result = new CharArrayBuilder(safe.length());
	while (true) {
	    final int startSpecialSequence = inBlockPos;
	    inBlockPos = safe.indexOf('+', inBlockPos);
	    if (inBlockPos<0) {
	        result.appendFrom(safe, startSpecialSequence);
		break;
	    }
	    result.appendRange(safe, startSpecialSequence, inBlockPos);
	    if (safe.indexOf('+', inBlockPos + 1)<0) {
		// Without a closing '+' the input is given back unchanged instead of decoded in part.
		Log.log("Invalid encoded string: no ending escape code in " + safe, 10, "StrCodec");
		return safe;
	    }
	    inBlockPos++;
	    int value = 0;
	    while (true) {
		final char c = safe.charAt(inBlockPos);
		inBlockPos++;
		if (c<='9'&&c>='0') {
		    // Digits add 65536 so that a value made only of 0 digits is still nonzero and gets
		    // written; the extra high bits are shifted past the char range and dropped by the
		    // cast.
		    value+=65536+c-'0';
		} else if (c<='f'&&c>='a') {
		    value+=10+c-'a';		    
		} else if (c<='F'&&c>='A') {
		    value+=10+c-'A';		    
		} else {
		    if (value!=0) {
			// Each digit was followed by a shift of 4, so the value holds one extra empty nibble
			// that is shifted away here.
			result.appendChar2((char)(value>>4));
			value = 0;
		    } 
		    if (c=='+') {
			break;
		    }
		    else if(c=='-') {
			continue;
		    }
                    else if (c < 'Z' && c >= 'G') {
                        result.appendChar2((char) (c - 71 + 32));
                    } else if (c < 'z' && c >= 'g') {
                        result.appendChar2((char) (c - 103 + 57));
                    }
                    else {
                        Log.log("Invalid encoded char: " + c + " in " + safe, 10, "StrCodec");
                        continue;
                    }
		}
		value = value << 4;
	    }
	}

	return result.toString();
    }
    public static boolean isSafeString(String s) {
        for (int i=0; i<s.length(); i++) {
            if (!isSafeChar(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }
    public static boolean isSafeChar(char c) {
        return
                (c <= 'Z' && c >= 'A') ||
                (c <= 'z' && c >= 'a') ||
                (c <= '9' && c >= '0') ||
                (c == '-') ||
                (c == '_') ||
                (c == '.');
    }

    public static String encodeBase16(final byte data[]) {
        return (data == null) ? null : BASE16.encodeRange(data, 0, data.length);
    }
    public static String encodeBase64(final byte data[]) {
        return (data == null) ? null : BASE64.encodeRange(data, 0, data.length);
    }
    public static String bufferToString(final BinaryData nio){
	return BASE64.encodeBuffer(nio);
    }
    public static byte[] decodeBase64(final String source) throws ContextException {
        return BASE64.decode(source);
    }
    public static String encodeUtf8Base64(final String str) {
        return str == null ? str : encodeBase64(BaseCodec.stringToBytes(str));
    }
    public static String decodePercent(final String str) {
        return decodeEscapes(str, '%');
    }
    private static String decodeEscapes(final String str, char escape)
    {
        if (str == null) {
            return str;
        }
        int start = 0;
        int end;
        end = str.indexOf(escape, start);
        if (end < 0) {
            return str;
        }
        final CharArrayBuilder result = new CharArrayBuilder (str.length());
        final OctoBuffer utf8 = new OctoBuffer();
        while (true) {
            result.appendRange(str, start, end);
            utf8.clear();
            // Reads a run of escapes in a row into one byte buffer so that multi-byte UTF-8
            // sequences are decoded together.
            while (str.length() - end >= 3 && str.charAt(end) == escape) {
                final int b = (lookupSymbol(str.charAt(end+1)) << 4) |
                               lookupSymbol(str.charAt(end+2));
                // Either hex digit being -1 makes b negative, since -1 shifted or OR-ed keeps the
                // sign bit; the escape is then left as text.
                if (b < 0) {
                    break;
                }
                utf8.writeByte(b);
                end += 3;
            }
            try {
                result.appendString(utf8.readString(utf8.digestLength(), "GUESS"));
            } catch (final EndOfBufferException e) {
                throw new RuntimeException("Impossible case");
            }
            start = end;
            // Searching from start+1 keeps an escape character that was not decoded as literal
            // text and moves on past it.
            end = str.indexOf(escape, start+1);
            if (end < 0) {
                break;
            }
        }
        result.appendRange(str, start, str.length());
        return result.toString();
    }
}
