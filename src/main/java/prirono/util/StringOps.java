/*
 * String helpers for case conversion, trimming the end, and turning a code point into a String.
 */
package prirono.util;

public class StringOps {

    public static String upperFromFirstLowercase(final String str) {
        final int count = str.length();
        // Scans for the first char whose uppercase differs; nothing is copied before that point,
        // so an already uppercase string comes back as the same instance. E.g. "ABc": i=2, "AB" is
        // copied, then "C" is appended, giving "ABC".
        for (int i = 0; i < count; i++) {
            final char upper = Character.toUpperCase(str.charAt(i));
            if (upper == str.charAt(i)) {
                continue;
            }
            final CharArrayBuilder result = new CharArrayBuilder(count);
            if (i > 0) {
                result.appendRange(str, 0, i);
            }
            result.appendChar2(upper);
            // Reuses i to uppercase the rest without comparing further.
            for (i++; i < count; i++) {
                result.appendChar2(Character.toUpperCase(str.charAt(i)));
            }
            return result.toString();
        }
        return str;
    }

    public static String lowerFromFirstUppercase(final String str) {
        final int count = str.length();
        // Mirror of the uppercase scan: "abC" copies "ab" and then lowers the rest, giving "abc".
        for (int i = 0; i < count; i++) {
            final char lower = Character.toLowerCase(str.charAt(i));
            if (lower == str.charAt(i)) {
                continue;
            }
            final CharArrayBuilder result = new CharArrayBuilder(count);
            if (i > 0) {
                result.appendRange(str, 0, i);
            }
            result.appendChar2(lower);
            for (i++; i < count; i++) {
                result.appendChar2(Character.toLowerCase(str.charAt(i)));
            }
            return result.toString();
        }
        return str;
    }

    /**
     * Removes the last n characters; returns "" if the string is not longer than n.
     */
    public static String truncateEnd(final String str, final int n) {
        final int count = str.length();
        // An n equal to the length or more yields "", e.g. ("ab", 5) gives "" rather than
        // throwing.
        return count <= n ? "" : str.substring(0, count - n);
    }

    public static String dropLastChar(final String str) {
        return truncateEnd(str, 1);
    }

    public static String codePointToString(int codePoint)
    {
        // Code points above 0xFFFF need two UTF-16 chars, hence the builder sized 2.
        if (codePoint <= 0xFFFF) {
            return String.valueOf((char)codePoint);
        } else {
            return new CharArrayBuilder(2).appendCodePoint2(codePoint).toString();
        }
    }

}
