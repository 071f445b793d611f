package prirono.collections.util;

/**
 * Orders strings made of parts split by a separator character (e.g. "log_20240131_0915"), part by
 * part: parts of digits only compare as numbers, other parts as text; a string that runs out of
 * parts first is smaller. Null sorts first; other objects are compared by their toString.
 */
public class UnderscoreComparator implements ObjectComparator
{
    private final char separator;

    UnderscoreComparator(char separator)
    {
        this.separator = separator;
    }

    private static boolean isDigits(String s, int from, int to)
    {
        if (from == to) return false;
        for (int i = from; i < to; i++)
        {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * Compares two digit runs as numbers of any length: leading zeros are skipped, then the
     * longer run is larger, and runs of equal length compare digit by digit.
     */
    private static int compareNumbers(String a, int aFrom, int aTo, String b, int bFrom, int bTo)
    {
        while (aFrom < aTo - 1 && a.charAt(aFrom) == '0') aFrom++;
        while (bFrom < bTo - 1 && b.charAt(bFrom) == '0') bFrom++;
        int lengthDiff = (aTo - aFrom) - (bTo - bFrom);
        if (lengthDiff != 0) return lengthDiff < 0 ? -1 : 1;
        for (; aFrom < aTo; aFrom++, bFrom++)
        {
            int d = a.charAt(aFrom) - b.charAt(bFrom);
            if (d != 0) return d < 0 ? -1 : 1;
        }
        return 0;
    }

    private static int compareText(String a, int aFrom, int aTo, String b, int bFrom, int bTo)
    {
        int len = Math.min(aTo - aFrom, bTo - bFrom);
        for (int i = 0; i < len; i++)
        {
            int d = a.charAt(aFrom + i) - b.charAt(bFrom + i);
            if (d != 0) return d < 0 ? -1 : 1;
        }
        return Comparators.compareInts(aTo - aFrom, bTo - bFrom);
    }

    public int compare(Object obj_a, Object obj_b)
    {
        if (obj_a == obj_b) return 0;
        if (obj_a == null) return -1;
        if (obj_b == null) return 1;
        String a = obj_a.toString();
        String b = obj_b.toString();

        int aFrom = 0, bFrom = 0;
        while (true)
        {
            boolean aDone = aFrom > a.length();
            boolean bDone = bFrom > b.length();
            if (aDone || bDone) return aDone == bDone ? 0 : (aDone ? -1 : 1);
            int aTo = a.indexOf(separator, aFrom);
            if (aTo < 0) aTo = a.length();
            int bTo = b.indexOf(separator, bFrom);
            if (bTo < 0) bTo = b.length();

            int res;
            if (isDigits(a, aFrom, aTo) && isDigits(b, bFrom, bTo))
                res = compareNumbers(a, aFrom, aTo, b, bFrom, bTo);
            else
                res = compareText(a, aFrom, aTo, b, bFrom, bTo);
            if (res != 0) return res;

            // Steps past the separator; past the end of the string means no parts are left.
            aFrom = aTo + 1;
            bFrom = bTo + 1;
        }
    }
}
