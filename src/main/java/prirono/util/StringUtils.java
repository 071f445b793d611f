package prirono.util;

/**
 * String helpers for directory keys.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The key in a query line: a line may carry a hash before the key, separated by a space, so
     * the key is the last word. Null stays null.
     */
    public static String toKey(String line) {
        if (line == null) return null;
        String s = line.trim();
        int space = s.lastIndexOf(' ');
        return (space < 0) ? s : s.substring(space + 1);
    }
}
