/*
 * Base for decoders that turn bytes from a Probe into chars, plus a factory that picks a decoder
 * from a charset name or a MIME content type. createDecoder normalizes the name before matching
 * it. A null name, or a content type with no charset parameter, leads to auto-detection.
 * Subclasses read bytes through readUnit and turn code points into chars through codePointToChar,
 * which leaves a pending low surrogate in lowSurrogate. setEncoding replaces a raw decoder with a
 * new one over the same Probe and keeps the lenient flag.
 */
package prirono.util;

import java.io.UnsupportedEncodingException;

/**
 * Base for decoders that read characters in a given charset from a {@link Probe}.
 */
abstract public class CharsetDecoder extends CharSource {

    /**
     * Second half of a surrogate pair, set by codePointToChar; the caller has to return it on the
     * following read.
     */
    protected char lowSurrogate;
    final Probe reader;

    protected CharsetDecoder(Probe reader) {
        this.reader = reader;
    }

    @Override
    public final boolean isAtEnd() {
        return reader.isValid();
    }

    //EOF may cause an EndOfBufferException, which is a runtime exception.    

    public static CharSource createDecoder(String name, Probe reader)
            throws UnsupportedEncodingException {

        if (name == null) {
            return new AutoDetectDecoder(reader);
        }
        // Matching is by exact string after normalization, so "text/xml; charset=utf_8" arrives
        // here as UTF-8; unmatched names raise UnsupportedEncodingException.
        name = normalizeCharsetName(name);
        if (name.equals("US-ASCII")) {
            return new AsciiCharDecoder(reader);
        }
        if (name.equals("AUTODETECT")) {
            return new AutoDetectDecoder(reader);
        } else if (name.equals("ISO-8859-1")) {
            return new Iso8859Decoder(1, reader);
        } else if (name.equals("ISO-8859-2")) // Central Europe
        {
            return new Iso8859Decoder(2, reader);
        } else if (name.equals("UTF-8") || name.equals("UTF8")) {
            return new Utf8Reader(reader, false);
        } else if (name.equals("UTF-16") || name.equals("ISO-10646-UCS-2")) {
            // Unmarked UTF-16 and UCS-2 go to AutoDetectDecoder with argument 3, and UTF-32 and
            // UCS-4 below with argument 4, rather than to a reader with a fixed byte order.
            return new AutoDetectDecoder((byte) 3, reader);
        } else if (name.equals("UTF-16LE")) {
            return new LittleEndianCharReader(reader);
        } else if (name.equals("UTF-16BE")) {
            return new BigEndianCharReader(reader);
        } else if (name.equals("UTF-32") || name.equals("ISO-10646-UCS-4")) {
            return new AutoDetectDecoder((byte) 4, reader);
        } else if (name.equals("UTF-32BE")) {
            return new CharReaderWithPushback(reader);
        } else if (name.equals("UTF-32LE")) {
            return new ByteCharReader(reader);
        } else {
            throw new UnsupportedEncodingException(name);
        }
    }

    public static CharSource createAutoDecoder(Probe reader) {
        return new AutoDetectDecoder(reader);
    }

    /**
     * Convert codePoint to char, handling supplemental characters. If high element of the pair is seen, low element is stashed,
     * and return high element. In this case, calling client will have to deal with this situation in the next call.
     */
    protected final char codePointToChar(int ch) throws ContextException {
        if (ch < 0x10000) {
            return (char) ch;
        } else if (ch - 0x10000 < 0x100000) { // Supplemental: outside BMP. Use logic in java.lang.Character.java
            // Example: 0x1F600 gives ch2 = 0xF600, so lowSurrogate = 0xDC00 | 0x200 = 0xDE00 and
            // the high surrogate returned is 0xD800 | 0x3D = 0xD83D; values from 0x110000 up go to
            // errorOrReplacement.
            int ch2 = ch - 0x10000;
            lowSurrogate = (char) (0xDC00 | (ch2 & 0x3FF)); // Stash low surrogate for next call to readChar().
            return (char) (0xD800 | (ch2 >> 10));
        } else {
            return errorOrReplacement("Non-unicode codepoint " + ch);
        }
    }

    protected final int readUnit() throws ContextException {

        try {
            return reader.readUnsignedByte();
        } catch (EndOfBufferException e) {
            // In lenient mode the end-of-buffer exception propagates unchanged; otherwise running
            // out mid-character becomes a checked ContextException.
            if (lenient) {
                throw e;
            } else {
                throw new ContextException("EOF in the middle of a character");
            }
        }
    }

    @Override
    public CharSource setEncoding(String encoding)
            throws UnsupportedEncodingException {
        // Only a raw decoder switches; otherwise null is returned and the caller keeps this
        // decoder.
        if (isRaw()) {
            return withParentState(createDecoder(encoding, reader));
        } else {
            return null;
        }
    }

    CharSource withParentState(CharSource charSource) {
        if (charSource != null) {
            // Copies the lenient flag so the replacement handles end of input the same way; a null
            // argument passes through.
            charSource.lenient = this.lenient;
        }
        return charSource;
    }

    static final String[] CODE_PAGE_TABLES;

    static {
        // Only entries 1 and 2 are filled, the part numbers createDecoder passes to
        // Iso8859Decoder; entry 0 stays null.
        CODE_PAGE_TABLES = new String[3];
        CODE_PAGE_TABLES[1] = "\u00A0\u00A1\u00A2\u00A3\u00A4\u00A5\u00A6\u00A7\u00A8\u00A9\u00AA\u00AB\u00AC\u00AD\u00AE\u00AF\u00B0\u00B1\u00B2\u00B3\u00B4\u00B5\u00B6\u00B7\u00B8\u00B9\u00BA\u00BB\u00BC\u00BD\u00BE\u00BF\u00C0\u00C1\u00C2\u00C3\u00C4\u00C5\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CC\u00CD\u00CE\u00CF\u00D0\u00D1\u00D2\u00D3\u00D4\u00D5\u00D6\u00D7\u00D8\u00D9\u00DA\u00DB\u00DC\u00DD\u00DE\u00DF\u00E0\u00E1\u00E2\u00E3\u00E4\u00E5\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00EC\u00ED\u00EE\u00EF\u00F0\u00F1\u00F2\u00F3\u00F4\u00F5\u00F6\u00F7\u00F8\u00F9\u00FA\u00FB\u00FC\u00FD\u00FE\u00FF";
        CODE_PAGE_TABLES[2] = "\u00A0\u0104\u02D8\u0141\u00A4\u013D\u015A\u00A7\u00A8\u0160\u015E\u0164\u0179\u00AD\u017D\u017B\u00B0\u0105\u02DB\u0142\u00B4\u013E\u015B\u02C7\u00B8\u0161\u015F\u0165\u017A\u02DD\u017E\u017C\u0154\u00C1\u00C2\u0102\u00C4\u0139\u0106\u00C7\u010C\u00C9\u0118\u00CB\u011A\u00CD\u00CE\u010E\u0110\u0143\u0147\u00D3\u00D4\u0150\u00D6\u00D7\u0158\u016E\u00DA\u0170\u00DC\u00DD\u0162\u00DF\u0155\u00E1\u00E2\u0103\u00E4\u013A\u0107\u00E7\u010D\u00E9\u0119\u00EB\u011B\u00ED\u00EE\u010F\u0111\u0144\u0148\u00F3\u00F4\u0151\u00F6\u00F7\u0159\u016F\u00FA\u0171\u00FC\u00FD\u0163\u02D9";
    }

    static final String normalizeCharsetName(String name) {
        // A MIME content type: look for its charset parameter.
        if (name.indexOf(';') != -1) {
            // Spaces are dropped and letters upper-cased, so text/html; charset="utf-8" becomes
            // TEXT/HTML;CHARSET="UTF-8" before the search.
            CharArrayBuilder cb = new CharArrayBuilder();
            for (int c = 0; c < name.length(); c++) {
                if (!Character.isSpaceChar(name.charAt(c))) {
                    cb.appendChar2(Character.toUpperCase(name.charAt(c)));
                }
            }
            name = cb.toString();
            String searchToken = ";CHARSET=";
            int pos = name.indexOf(searchToken);

            if (pos < 0) {
                // A content type that names no charset is left to auto-detection.
                return "AUTODETECT";
            }
            int srcPos = pos + searchToken.length();
            int endPos = name.indexOf(';', srcPos);
            if (endPos == -1) {
                endPos = name.length();
            }
            name = name.substring(srcPos, endPos).trim();
            // Strips one pair of surrounding double quotes, so the example above yields UTF-8; a
            // value of just two quote characters is kept as is.
            if (name.length() > 2
                    && name.charAt(0) == '\"'
                    && name.charAt(name.length() - 1) == '\"') {
                name = name.substring(1, name.length() - 1);
            }
        } else {
            name = StringUtil.upperFromFirstLowercase(name.trim());
        }
        // Underscores become hyphens, so ISO_8859_1 matches ISO-8859-1 in createDecoder.
        name = name.replace('_', '-');
        return name;
    }
}
