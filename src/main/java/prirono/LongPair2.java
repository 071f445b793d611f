/*
 * Immutable pair of longs with component-wise comparison; NONE is (-1, -1). exceeds is true when
 * either component is greater, and fitsWithin needs both to be no greater, so fitsWithin always
 * equals !exceeds. For example, (3,5) against (4,5) gives exceeds false and fitsWithin true. max
 * works per component, so max((3,9),(4,5)) is (4,9), which is neither input. toString prints
 * "first/second".
 */
package prirono;

public final class LongPair2 {
    public final long first;
    public final long second;
    public static final LongPair2 NONE = new LongPair2(-1L, -1L);

    public boolean exceeds(LongPair2 other) {
        if ((this.first > other.first) || (this.second > other.second)) {
            return true;
        }
        return false;
    }

    public boolean fitsWithin(LongPair2 other) {
        if ((this.first <= other.first) && (this.second <= other.second)) {
            return true;
        }
        return false;
    }

    public LongPair2(long first, long second) {
        this.first = first;
        this.second = second;
    }

    static LongPair2 max(LongPair2 left, LongPair2 right) {
        return new LongPair2(Math.max(left.first, right.first), Math.max(left.second, right.second));
    }

    public String toString() {
        return new StringBuilder().append(this.first).append("/").append(this.second).toString();
    }
}
