package prirono.util;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Properties;

import prirono.Log;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Collection;
import prirono.collections.util.Comparators;
import prirono.collections.util.IMapIterator;
import prirono.collections.util.InsertionOrderSet;
import prirono.collections.util.MapCollection;

/**
 * Miscellaneous string functions: character encodings, formatting, quoting and escaping.
 */
public final class StringUtil extends StringOps {

    public static final String CHARSET_UTF8 = prirono.platform.PlatformInfo.identity("UTF8");
    public static final String CHARSET_ISO_8859_1 = prirono.platform.PlatformInfo.identity("ISO-8859-1");

    /**
     * Strips one pair of double quotes only when the trimmed string both starts and ends with one
     * and has no other quote between them. In every other case, including length under 2, the
     * original untrimmed string is returned.
     */
    public static String unquote(String aString) {
        if (aString == null) {
            return null;
        }
        String s = aString.trim();
        int l = s.length();
        if (l < 2) {
            return aString;
        }
        if (s.indexOf('\"') == 0 && s.indexOf('\"', 1) == l - 1) {
            String result = s.substring(1, l - 1);
            return result;
        } else {
            return aString;
        }
    }

    /**
     * Returns true for an empty string. A null string throws.
     */
    public static boolean isAscii(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }

    /**
     * Return the first line of the given string. The trailing new-line is removed.
     *
     * @param s The string.
     * @return First line. Null if null.
     */
    /** Lower-cases the string by the rules of English, whatever the default locale. */
    public static String lowerCase(String s) {
        return s.toLowerCase(java.util.Locale.ENGLISH);
    }

    public static String firstLine(String s) {
        if (s == null) {
            return null;
        }
        int i = s.indexOf((int) '\n');
        if (i < 0) {
            return s;
        }
        return s.substring(0, i);
    }

    /**
     * Makes two passes over the string: the first counts the pieces so the array can be sized
     * exactly, and the second fills it. The loop bound start <= len keeps a trailing empty piece;
     * for example "a,,b," with keepEmpty gives {"a","","b",""}, and without keepEmpty gives
     * {"a","b"}.
     */
    public static String[] split(String x, char splitChar, boolean keepEmpty) {
        // first, count the number of elements
        int start = 0;
        int count = 0;
        int len = x.length();
        while (start <= len) {

            int dot = x.indexOf(splitChar, start);
            if (dot < 0) {
                dot = len;
            }

            // Empty pieces are skipped unless keepEmpty is set. This test must match the one in
            // the fill pass, or the array count will be wrong.
            if (!(keepEmpty || dot > start)) {
                start = dot + 1;
                continue;
            }

            count++;
            start = dot + 1;
        }

        String[] result = new String[count];

        // second, fill in the elements
        int at = 0;
        start = 0;
        while (start <= len) {
            int dot = x.indexOf(splitChar, start);
            if (dot < 0) {
                dot = len;
            }

            // Same test as in the counting pass, so that exactly count slots get filled.
            if (!(keepEmpty || dot > start)) {
                start = dot + 1;
                continue;
            }

            result[at++] = x.substring(start, dot);
            start = dot + 1;
        }

        return result;
    }

    /**
     * Upper-cases the first character and passes the rest to lowerFromFirstUppercase. A null
     * string throws.
     */
    public static String capitalize(String s) {
        // Check for empty string.
        if (s.length() == 0) {
            return s;
        }
        return new StringBuilder(String.valueOf(Character.toUpperCase(s.charAt(0)))).append(lowerFromFirstUppercase(s.substring(1))).toString();
    }

    /**
     * The complement of split(), this goes the other way: create a string by
     * concatenating the given strings with the specified separator char.
     */
    public static String join(String[] strings, char ch) {

        // Special case of zero strings to join
        if (strings.length == 0) {
            return "";
        }

        // Special case of one string to join.
        if (strings.length == 1) {
            // The single element is returned as is, even if it is null.
            return strings[0];
        }

        // Count total length needed
        int length = strings.length - 1;     // Count separator characters.
        for (int i = 0; i < strings.length; i++) {
            length += strings[i].length();
        }
        char[] joined = new char[length];

        // Fill buffer with joined contents.
        int offset = 0;
        for (int j = 0; j < strings.length; j++) {
            if (j != 0) {
                joined[offset++] = ch;
            }
            int l = strings[j].length();
            strings[j].getChars(0, l, joined, offset);
            offset += l;
        }

        // Convert buffer to string.
        return new String(joined);
    }

    /**
     * Decode bytes as ISO-8859-1.
     */
    public static String decodeLatin1(byte[] data, int offset, int length) {
        try {
            return new String(data, offset, length, CHARSET_ISO_8859_1);
        } catch (UnsupportedEncodingException ex) {
            Log.log(ex, new StringBuilder("Cannot convert string from ").append(CHARSET_ISO_8859_1).toString(), 5, "StringMisc");
            return new String(data, offset, length);
        }
    }

    /**
     * Returns "UTF8" only when the bytes form complete lead/continuation sequences. Otherwise it
     * returns "Cp1252" if any byte is below 0xA0, and "8859_1" if not. The index wraps to the
     * start of the array, so offset+length may go past the end.
     */
    public static String guessCharsetName(byte[] data, int offset, int length) {
        // Check whether the bytes form valid UTF-8 sequences; reading wraps around to the start of the array.
        boolean isValidUtf8 = true;
        int nbBytesPartial = 0;
        int pos = offset;
        int i;
        for (i = 0; i < length; i++) {
            if (pos >= data.length) {
                pos = 0;
            }
            int b = data[pos] & 0xFF;
            if (b < 0x80) {
                if (nbBytesPartial != 0) {
                    isValidUtf8 = false;
                    break;
                }
            } else if (b < 0xC0) {
                if (nbBytesPartial == 0) {
                    isValidUtf8 = false;
                    break;
                }
                nbBytesPartial--;
            } else if (b < 0xE0) {
                if (nbBytesPartial != 0) {
                    isValidUtf8 = false;
                    break;
                }
                nbBytesPartial = 1;
            } else if (b < 0xF0) {
                if (nbBytesPartial != 0) {
                    isValidUtf8 = false;
                    break;
                }
                nbBytesPartial = 2;
            } else if (b < 0xF5) {
                if (nbBytesPartial != 0) {
                    isValidUtf8 = false;
                    break;
                }
                nbBytesPartial = 3;
            } else {
                isValidUtf8 = false;
                break;
            }
            pos++;
        }
        // A sequence that is still open at the end (nbBytesPartial > 0) rules out UTF-8.
        if (i == length && nbBytesPartial == 0 && isValidUtf8) {
            return "UTF8";
        }
        // Bytes 0x80-0x9F are control codes in ISO-8859-1 but printable characters in Cp1252.
        pos = offset;
        for (int c = 0; c < length; c++) {
            if (pos >= data.length) {
                pos = 0;
            }
            // The comparison is on signed bytes, so ASCII bytes (0x00-0x7F) are also below
            // (byte)0xA0. Only input that is entirely in 0xA0-0xFF reaches "8859_1".
            if (data[pos] < (byte) 0xA0) {
                return "Cp1252";
            }

            pos++;
        }
        return "8859_1";
    }

    public static String bytesToHex(byte[] data, int offset, int length) {

        if (data == null) {
            return "(null)";
        }

        // Sized for two braces plus up to two hex digits and a comma per byte. Digits are not
        // zero-padded, so 0x05 prints as "5".
        CharArrayBuilder cb = new CharArrayBuilder(2 + 3 * length);
        int upOffset = offset + length;
        cb.appendChar2('{');
        for (int i = offset; i < upOffset; i++) {
            // Separator if not start
            if (i != offset) {
                cb.appendChar2(',');
            }
            int value = data[i] & 0xFF;
            cb.appendText(Integer.toHexString(value));
        }
        cb.appendChar2('}');
        return cb.toString();
    }

    public static String intsToString(int[] p, int offset, int length) {
        if (p == null) {
            return "(null)";
        }
        CharArrayBuilder cb = new CharArrayBuilder();
        int upOffset = offset + length;
        cb.appendChar2('{');
        for (int i = offset; i < upOffset; i++) {
            // Separator if not start
            if (i != offset) {
                cb.appendChar2(',');
            }
            cb.appendIntDigits(p[i]);
        }
        cb.appendChar2('}');
        return cb.toString();
    }

    public static String longsToString(long[] p, int offset, int length) {
        if (p == null) {
            return "(null)";
        }
        CharArrayBuilder cb = new CharArrayBuilder();
        int upOffset = offset + length;
        cb.appendChar2('{');
        for (int i = offset; i < upOffset; i++) {
            // Separator if not start
            if (i != offset) {
                cb.appendChar2(',');
            }
            cb.appendLong(p[i]);
        }
        cb.appendChar2('}');
        return cb.toString();
    }

    public static String longsToString(long[] p) {
        if (p == null) {
            return "(null)";
        }
        return longsToString(p, 0, p.length);
    }

    public static String collectionToString(CircularArrayList stringArray, char separator) {
        if (stringArray == null) {
            return "(null)";
        }
        CharArrayBuilder cb = new CharArrayBuilder();
        cb.appendChar2('{');
        for (int i = 0; i < stringArray.size(); i++) {
            // Separator if not start
            if (i != 0) {
                cb.appendChar2(separator);
            }

            cb.appendObject(stringArray.get(i));
        }
        cb.appendChar2('}');
        return cb.toString();
    }

    public static String collectionToString(CircularArrayList stringArray) {
        return collectionToString(stringArray, ',');
    }

    public static String arrayToString(Object[] o, int offset, int length, char separator) {
        if (o == null) {
            return "(null)";
        }
        CharArrayBuilder cb = new CharArrayBuilder();
        int upOffset = offset + length;
        cb.appendChar2('{');
        for (int i = offset; i < upOffset; i++) {
            // Separator if not start
            if (i != offset) {
                cb.appendChar2(separator);
            }

            cb.appendObject(o[i]);
        }
        cb.appendChar2('}');
        return cb.toString();
    }

    public static String arrayToString(Object[] o, int offset, int length) {
        return arrayToString(o, offset, length, ',');
    }

    public static String arrayToString(Object[] o) {
        if (o == null) {
            return "(null)";
        }
        return arrayToString(o, 0, o.length);
    }

    public static String keysToString(Collection c) {
        return arrayToString(c.keys());
    }

    public static String mapToString(MapCollection m, String newline) {
        IMapIterator i = m.mapIterator_2();
        CharArrayBuilder cb = new CharArrayBuilder();

        // Whatever the hasNext() call has on the iterator is repeated at the top of the loop, so
        // this line leaves nothing behind that the loop depends on.
        i.hasNext();
        while (i.hasNext()) {
            Object key = i.next();
            Object value = i.getValue();
            // Looked up before appending, so the separator goes only between entries and never
            // after the last one.
            boolean hasMore = i.hasNext();
            cb.appendObject(key).appendChar('=').appendObject(value);
            if (hasMore) {
                cb.appendText(newline);
            }
        }
        return cb.toString();
    }

    public static String mapToString(MapCollection m, boolean useNL) {
        return mapToString(m, useNL ? "\n" : ", ");
    }

    /**
     * Convert a {@link java.util.Properties Properties} object to a string.
     * Items are sorted by {@link Comparators#CASE_INSENSITIVE_ORDER}.
     *
     * @param properties The properties to convert to string.
     * @param newline    True to use a newline to separate the properties, false to use spaces and commas.
     * @param hide       If non-null, this is a comma separated list of keys to omit
     *                   from the output. For instance, "FOO,BAR".
     * @return String version of the properties.
     */
    public static String propertiesToString(Properties properties, boolean newline,
            String hide) {

        // Null properties?
        if (properties == null) {
            return "(null)";
        }

        // Blacklist of keys to hide
        InsertionOrderSet hideSet = new InsertionOrderSet();
        if (hide != null) {
            // Hidden names are matched exactly, with case sensitivity and no trimming. "FOO, BAR"
            // therefore hides " BAR", not "BAR".
            String[] hideArray = split(hide, ',', false);
            hideSet.addAll(hideArray);
        }

        // Buffer into which our resulting string will be composed
        CharArrayBuilder buffer = new CharArrayBuilder();

        // Enumerate all property keys
        Enumeration keys = properties.propertyNames();

        // Priority queue ordering the keys.
        ObjectHeap keyPQ = new ObjectHeap(Comparators.CASE_INSENSITIVE_ORDER,
                properties.size());

        // Add each key to priority queue.
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            if (hideSet.containsKey(key)) {
                continue;
            }
            keyPQ.add(key);
        }

        // Pull the keys one-at-a-time and append each to the string buffer in
        // sorted order.
        while (keyPQ.size() > 0) {
            // The cast assumes every property name is a String.
            String key = (String) keyPQ.poll();
            String keyValue = properties.getProperty(key);

            buffer.appendText(key).appendText(" = ").appendText(keyValue);
            // In newline mode every entry, including the last, ends with '\n'. In comma mode the
            // separator goes only between entries.
            if (newline) {
                buffer.appendChar2('\n');
            } else {
                if (keyPQ.size() > 0) {
                    buffer.appendText(", ");
                }
            }
        }

        // Return the resulting string.
        return buffer.toString();
    }

    /**
     * Builds the argument table for format(): index 0 is the format string itself, and null
     * arguments become "null".
     */
    private static String[] prependToArray(Object[] args, String first) {
        if (args == null) {
            String[] r = new String[1];
            r[0] = first;
            return r;
        }
        {
            String[] stringArgs = new String[1 + args.length];
            stringArgs[0] = first;

            for (int i = 0; i < args.length; i++) {
                Object arg = args[i];
                if (arg == null) {
                    stringArgs[i + 1] = "null";
                } else {
                    stringArgs[i + 1] = arg.toString();
                }
            }
            return stringArgs;
        }
    }

    /**
     * "%1".."%9" insert args[0..8], and letters continue the numbering ("%a" is index 10, "%A" the
     * same). "%0" inserts the format string, and "%%" is a literal percent. Out-of-range
     * references and any unused arguments are only logged.
     */
    public static String format(String formatString, Object[] args) {
        CharArrayBuilder outBuffer = new CharArrayBuilder();

        String[] stringArgs = prependToArray(args, formatString);

        // Offset in source string just past the previous format sequence.
        int start = 0;

        // Maximum stringArgs[] index which is referenced.
        int maxIdx = 0;

        // Loop over subcomponents of format string.
        while (true) {
            // Find starting position of the format sequence.
            int beginPercent = formatString.indexOf("%", start);
            if (beginPercent < 0) {
                // Append the remaining characters.
                outBuffer.appendText(formatString.substring(start));
                break;
            }

            // Append the characters preceding the format sequence.
            if (start != beginPercent) {
                outBuffer.appendText(formatString.substring(start, beginPercent));
            }

            // Check for the case of a % at the very end of the string.
            if ((beginPercent+1) == formatString.length()) {
                Log.log("Format " + formatString + " ends with a single %", 138, "StringMisc");
                break;
            }

            char formatLetter = formatString.charAt(beginPercent + 1);

            // Choose behavior based on the letter after the percent.
            formatLetter = Character.toLowerCase(formatLetter);
            if (formatLetter == '%') {
                // This is a literal %. Append and move past it.
                outBuffer.appendChar2('%');
                beginPercent++;
            } else if (Character.isLetterOrDigit(formatLetter)) {
                // This is a reference to a member of stringArgs.
                // Letters continue after the digits: "a"->10, "b"->11, etc.
                int idx;
                if (Character.isDigit(formatLetter)) {
                    idx = Character.digit(formatLetter, 10);
                } else {
                    // Also used for letters past 'z' or non-Latin letters. The result is then only
                    // checked against the upper bound. For example, "%z" gives 35.
                    idx = (int) formatLetter - (int) 'a' + 10;
                }
                beginPercent++;

                // Check for reference to invalid arg.
                if (idx < stringArgs.length) {
                    // Display the argument.
                    maxIdx = Math.max(maxIdx, idx);
                    outBuffer.appendText(stringArgs[idx]);
                } else // Invalid argument.
                {
                    Log.log("Format " + formatString
                            + " refer to argument larger than given.", 138, "StringMisc");
                }
            } else {
                // Unknown character; skip it.
                beginPercent++;
            }
            // Continue from just past the format used.
            start = beginPercent + 1;
        }

        // Issue warning if there are arguments provided but not displayed.
        if (maxIdx < stringArgs.length - 1) {
            Log.log("There are unused arguments " + arrayToString(args)
                    + " to format string '" + formatString + "'.", 10, "StringMisc");
        }

        // Return the formatted string.
        return outBuffer.toString();
    }

    /**
     * Quote a string -- i.e. wrap it in quotes, and escape any meta-characters
     * inside it.
     *
     * @param s The string to quote.
     * @return Quoted string.
     */
    public static String quote(String s) {
        return escape('\"', s, true);
    }

    /**
     * Quote a character.
     *
     * @param c The character to quote.
     * @return Quoted character.
     */
    public static String quoteChar(char c) {
        return escape('\'', String.valueOf(c), true);
    }

    private static String escape(char quote, String s, boolean backslash) {
        CharArrayBuilder sb = new CharArrayBuilder();
        sb.appendChar2(quote);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\t') {
                sb.appendText("\\t");
            } else if (c == '\n') {
                sb.appendText("\\n");
            } else if (c == '\r') {
                sb.appendText("\\r");
            } else if (c == quote || c == '\\') {
                sb.appendChar2('\\').appendChar2(c);
            } else if ((backslash && (int) c >= 127) || !isPrintable((int) c)) {
                // Check first if the codePoint is a high-surrogate that may be paired with the next character.
                // If it is valid, print it as a single codepoint.
                int codePoint;
                // This surrogate-pair path is taken only when backslash is false. It copies the
                // whole code point and skips its low half.
                if (!backslash && Character.isHighSurrogate(c) && isPrintable(codePoint = s.codePointAt(i))) {
                    sb.appendCodePoint2(codePoint);
                    i++;
                } else {
                    // Numeric escape needed
                    sb.appendText("\\u");
                    for (int digit = 12; digit >= 0; digit -= 4) { // print 4 hex digits, one per 4 bits of the c
                        sb.appendChar2(Character.forDigit((c >> digit) & 0xf, 16));
                    }
                }
            } else {
                sb.appendChar2(c);
            }
        }
        sb.appendChar2(quote);
        return sb.toString();
    }

    /**
     * Return true if the given character is "printable", for purposes of encoding in escaped form.
     *
     * @param codePoint UCS-4 codePoint value.
     * @return True if the given character is "printable", for purposes of encoding in escaped form.
     */
    public static boolean isPrintable(int codePoint) {
        // Up to 160, only the ASCII range 32..126 counts as printable, so 127..160 and the Latin-1
        // NBSP do not.
        if (codePoint <= 160) {
            return codePoint >= 32 && codePoint < 127;
        }
        if ((codePoint | 15) == 0xffff) {
            // FFF0 thru FFFF are used for Unicode special purposes
            return false;
        }


        // The mask 0xdf001 has bits for UNASSIGNED (0), SPACE/LINE/PARAGRAPH separators (12-14),
        // CONTROL (15), FORMAT (16), PRIVATE_USE (18) and SURROGATE (19).
        int c = 1 << Character.getType(codePoint); // convert char type to be a bit mask of the char type

        // 0x40 == NON_SPACING_MARK
        if (c == 0x40) {
            // Non-spacing marks from F000 up count as not printable.
            return codePoint < 0xf000;
        } else // false for characters of types UNASSIGNED, separators, CONTROL, FORMAT, PRIVATE_USE, SURROGATE
        {
            return (c & 0xdf001) == 0;
        }
    }

    /**
     * Removes surrounding quotes and converts backslash escapes in the given string.
     */
    public static String unescape(Described error, String xml)
            throws ContextException {
        // Strips one pair of surrounding quotes before unescaping. A lone "\"" counts as both ends
        // and becomes empty.
        if (xml.startsWith("\"") && xml.endsWith("\"") && xml.length() >= 2) {
            xml = xml.substring(1, xml.length() - 1);
        }
        // Handle the common case -- no backslashes.
        if (xml.indexOf('\\') < 0) {
            return xml;
        }
        int len = xml.length();
        char[] buf = new char[len];
        int at = 0;
        char c;
        try {
            for (int i = 0; i < len; i++) {
                c = xml.charAt(i);
                if (c == '\\') {
                    i++;
                    c = xml.charAt(i);
                    switch (c) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                            c = (char) (c - '0');
                            // Follows Java octal-escape rules: a third digit is taken only when
                            // the first is 0-3, so the value stays at most \377 (255). For
                            // example, "\101" is 'A', while "\477" is char 39 followed by '7'.
                            if (c <= 3 && i < (len - 1)
                                    && isOctalDigit(xml.charAt(i + 1))) {
                                c = (char) ((c << 3) + (xml.charAt(++i) - '0'));
                            }
                            if (i < (len - 1) && isOctalDigit(xml.charAt(i + 1))) {
                                c = (char) ((c << 3) + (xml.charAt(++i) - '0'));
                            }

                            buf[at++] = c;
                            break;
                        case 'b':
                            buf[at++] = 8;
                            break;
                        case 'f':
                            buf[at++] = 12;
                            break;
                        case 'n':
                            buf[at++] = '\n';
                            break;
                        case 'r':
                            buf[at++] = '\r';
                            break;
                        case 't':
                            buf[at++] = '\t';
                            break;
                        case 'u':
                            char b = 0;
                            // Each hex digit is shifted into place from the high nibble down. Too
                            // few characters before the end surface as IndexOutOfBoundsException,
                            // which is caught below.
                            for (int dig = 12; dig >= 0; dig -= 4) {
                                c = xml.charAt(++i);
                                int v = Character.digit(c, 16);
                                if (v == -1) {
                                    throw new ContextException(error,
                                            "Non-hex-digit '" + c + "' in \\uXXXX escape");
                                }
                                b += v << dig;
                            }
                            buf[at++] = b;
                            break;
                        default:
                            // Any other escaped character stands for itself.
                            buf[at++] = c;
                            break;
                    }
                } else {
                    buf[at++] = c;
                }
            }
            return new String(buf, 0, at);
        } catch (IndexOutOfBoundsException e) {
            // If the string ends in mid-escape, we get an unexpected index-out-of-range exception.
            throw new ContextException(error, "String literal ends in mid-escape");
        }
    }

    public static boolean isOctalDigit(char c) {
        return c >= 0x30 && c <= 0x37;
    }

    /**
     * Insert commas in the given number.
     *
     * @param s  The number to add commas to.
     * @param ch The character to separate the numbers with (e.g. "," or  "'").
     * @return The number with commas added.
     */
    static String groupDigits(String s, char ch) {
        // Room for the digits, one separator per three digits, and a sign.
        CharArrayBuilder b = new CharArrayBuilder((s.length() * 4) / 3 + 1);

        if (s.startsWith("-")) {
            b.appendChar2('-');
            s = s.substring(1);
        }
        // The number of digits before the first separator is s.length() % 3,
        // or three if s.length() is divisible by three. The first separator is
        // followed by every 3rd digit.
        int n = s.length();
        // Four or fewer digits are left ungrouped, for example "1234". This matches the ±10000
        // cut-off in the formatters.
        if (n <= 4) {
            // Four digits or fewer get no separator.
            return b.appendText(s).toString();
        }
        // The first group has 1 to 3 digits. For example, n=7 gives i=1, so "1234567" becomes
        // "1'234'567".
        int i = ((n - 1) % 3) + 1;
        for (int prev = 0; i <= n; prev = i, i += 3) {
            if (prev != 0) {
                b.appendChar2(ch);
            }
            b.appendRange(s, prev, i);
        }
        return b.toString();
    }

    /**
     * Format a long value as a string, for example "-541'365'457".
     *
     * @param i  The long to be formatted.
     * @param ch The character to separate the numbers with (e.g. "," or  "'").
     * @return Formatted string.
     */
    public static String formatLong(long i, char ch) {
        final String result = Long.toString(i);
        if (i > -10000 && i < 10000) {
            return result;
        }
        return groupDigits(result, ch);
    }

    /**
     * Format a long value as a string, for example "-541'365'457".
     *
     * @param i The long to be formatted.
     * @return Formatted string.
     */
    public static String formatLong(long i) {
        return formatLong(i, '\'');
    }

    /**
     * Format an <code>int</code> value as a string, e.g. "12'345'768".
     *
     * @param i  The integer to format.
     * @param ch The character to separate the numbers with (e.g. "," or  "'").
     * @return Formatted string.
     */
    public static String formatInt(int i, char ch) {
        final String result = Integer.toString(i);
        if (i > -10000 && i < 10000) {
            return result;
        }
        return groupDigits(result, ch);
    }

    /**
     * Format an <code>int</code> value as a string, e.g. "12'345'768".
     *
     * @param i The integer to format.
     * @return Formatted string.
     */
    public static String formatInt(int i) {
        final String result = Integer.toString(i);
        if (i > -10000 && i < 10000) {
            return result;
        }
        return groupDigits(result, '\'');
    }


    /**
     * Divides by 1000 only while the value is at least 10000 in magnitude and exactly divisible.
     * For example, 5000000 becomes "5 M", while 5000001 stays "5'000'001". Each step adds one to
     * the index into the suffix string.
     */
    public static String humanReadableSize(long size) {
        int idx = 0;
        while ((size >= 10000 || size <= -10000) && size % 1000 == 0) {
            idx++;
            size /= 1000;
        }
        String result = formatLong(size);
        if (idx > 0) // append the unit character, e.g. "k" or "M"
        {
            // Index 0 (".") is never used because the suffix is added only when idx > 0.
            result = result + " " + ".kMGTPEZY".charAt(idx);
        }
        return result;

    }

    /**
     * The form protocol names and the like are compared in: trimmed and lower-cased. Null stays
     * null.
     */
    public static String normalize(String s) {
        if (s == null) return null;
        return lowerCase(s.trim());
    }

    /**
     * The string without its last n chars; empty if it is not longer than n.
     */
    public static String chopEnd(String s, int n) {
        if (n <= 0) return s;
        if (n >= s.length()) return "";
        return s.substring(0, s.length() - n);
    }

    /**
     * The string without one trailing '0', if it ends with one.
     */
    public static String dropTrailingZero(String s) {
        if (s.endsWith("0")) return s.substring(0, s.length() - 1);
        return s;
    }

    /**
     * The elements of the collection, as keysToString gives them.
     */
    public static String format(Collection c) {
        return keysToString(c);
    }
}
