/*
 * Gathers the shared comparator instances and the static helpers they call for comparing ints,
 * unsigned ints, longs and strings without regard to case. The numeric helpers return only -1, 0
 * or 1, while compareStringsIgnoreCase returns a character or length difference.
 */
package prirono.collections.util;

import prirono.util.UnsignedInts;

/**
 * Class that organizes various methods for performing
 * Comparator comparisons. */
public final class Comparators
{
    public final static ObjectComparator INTEGER_ORDER         = new IntComparator();
    public final static ObjectComparator LONG_ORDER            = new LongComparator();
    public final static ObjectComparator STRING_ORDER          = new ToStringComparator();
    public final static ObjectComparator CASE_INSENSITIVE_ORDER= new CaseInsensitiveComparator();
    public final static ObjectComparator UNDERSCORE_ORDER      = new UnderscoreComparator('_');


    /**
     * Simply compare integer values int a, int b. */
    public static int compareInts(int int_a, int int_b) {
        // Compares by relation rather than by subtraction, so extreme values cannot overflow:
        // MIN_VALUE against 1 gives -1.
        if (int_a < int_b) return -1;
        else if (int_a > int_b) return 1;

        return 0;
    }

    /**
     * Compares two integers as unsigned values. */
    public static int compareUnsignedInts(int int_a, int int_b) {
        if (UnsignedInts.lessThanUnsigned(int_a, int_b)) return -1;
        else if (UnsignedInts.lessThanUnsigned(int_b, int_a)) return 1;

        return 0;
    }

    /**
     * Simply compares two longs a, b. */
    public static int compareLongs(long a, long b) {
        if (a < b) return -1;
        else if (a > b) return 1;

        return 0;
    }




    /**
     * Identical references, including two nulls, give 0; otherwise null sorts first.
     */
    public final static int compareStringsIgnoreCase(String string_a, String string_b)
    {
        if (string_a == string_b) return 0;
        if (string_a == null) return -1;
        if (string_b == null) return 1;
        int len = Math.min(string_a.length(), string_b.length());

        for (int i = 0; i < len; i++) {
            char c1 = string_a.charAt(i);
            char c2 = string_b.charAt(i);
            if (c1 == c2) continue;
            // Tries both lower and upper case, because some character pairs match under only one
            // of the two mappings.
            if (Character.toLowerCase(c1) == Character.toLowerCase(c2))
                continue;
            c1 = Character.toUpperCase(c1);
            c2 = Character.toUpperCase(c2);
            if (c1 == c2) continue;
            // Returns the difference of the upper-cased characters: 'a' against 'C' gives 'A' -
            // 'C' = -2.
            return c1-c2;
        }

        // When one string is a prefix of the other, the shorter sorts first: "ab" against "ABC"
        // gives -1.
        return string_a.length() - string_b.length();
    }

}
