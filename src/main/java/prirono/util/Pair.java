package prirono.util;

/**
 * Two values kept together; pairs with equal values are equal, so a pair can be a map key.
 */
public final class Pair {

    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair other = (Pair) o;
        return equal(first, other.first) && equal(second, other.second);
    }

    private static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        int h1 = first == null ? 0 : first.hashCode();
        int h2 = second == null ? 0 : second.hashCode();
        return h1 * 31 + h2;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
