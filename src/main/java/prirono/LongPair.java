package prirono;

/**
 * A pair of long values; a time sample keeps the local time in first and the server time in
 * second.
 */
public final class LongPair {

    final long first;
    final long second;

    LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
