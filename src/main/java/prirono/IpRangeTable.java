package prirono;

import prirono.util.ArrayUtil;
import prirono.util.MathUtil;

/**
 * A table of IPv4 ranges, each with a country code. Addresses are unsigned 32-bit values kept in
 * ints, so ranges above 127.255.255.255 have negative bounds; the end of a range is inclusive.
 * After sort the ranges are in order of their start, and compact merges touching ranges with the
 * same code and drops the spare capacity.
 */
public final class IpRangeTable {

    private int[] starts;
    private int[] ends;
    private String[] codes;
    private int count = 0;

    /**
     * @param capacity the expected number of ranges; the table grows as needed
     */
    IpRangeTable(int capacity) {
        capacity = Math.max(1, capacity);
        this.starts = new int[capacity];
        this.ends = new int[capacity];
        this.codes = new String[capacity];
    }

    int size() {
        return this.count;
    }

    int entryCount() {
        return this.count;
    }

    int getStart(int k) {
        return this.starts[k];
    }

    int getEnd(int k) {
        return this.ends[k];
    }

    /**
     * Appends the range from start to end, both inclusive.
     */
    void add(int start, int end, String code) {
        if (this.count == this.starts.length) {
            grow(this.count * 2);
        }
        this.starts[this.count] = start;
        this.ends[this.count] = end;
        this.codes[this.count] = code;
        this.count++;
    }

    /**
     * Appends range k of the other table.
     */
    void addEntry(IpRangeTable other, int k) {
        add(other.starts[k], other.ends[k], other.codes[k]);
    }

    /**
     * Orders the ranges by their unsigned start; ranges with the same start keep their order.
     */
    void sort() {
        if (this.count > (1 << 24)) {
            Assert.check(false, "IP range table too large to sort: " + this.count);
        }
        // Each key is the unsigned start above the index, so sorting the keys sorts the ranges.
        final long[] keys = new long[this.count];
        for (int k = 0; k < this.count; k++) {
            keys[k] = ((this.starts[k] & 0xFFFFFFFFL) << 24) | k;
        }
        ArrayUtil.sortLongRange(keys, 0, this.count);
        final int[] s = new int[this.starts.length];
        final int[] e = new int[this.ends.length];
        final String[] c = new String[this.codes.length];
        for (int k = 0; k < this.count; k++) {
            final int from = (int) (keys[k] & 0xFFFFFF);
            s[k] = this.starts[from];
            e[k] = this.ends[from];
            c[k] = this.codes[from];
        }
        this.starts = s;
        this.ends = e;
        this.codes = c;
    }

    /**
     * Merges each range into the one before when they touch or overlap and have the same code,
     * then trims the arrays to the number of ranges. The ranges must be sorted.
     */
    void compact() {
        int n = 0;
        for (int k = 0; k < this.count; k++) {
            if (n > 0 && this.codes[n - 1].equals(this.codes[k])
                    && this.ends[n - 1] != -1
                    && !MathUtil.isLessUnsigned(this.ends[n - 1] + 1, this.starts[k])) {
                if (MathUtil.isLessUnsigned(this.ends[n - 1], this.ends[k])) {
                    this.ends[n - 1] = this.ends[k];
                }
                continue;
            }
            this.starts[n] = this.starts[k];
            this.ends[n] = this.ends[k];
            this.codes[n] = this.codes[k];
            n++;
        }
        this.count = n;
        grow(n);
    }

    private void grow(int capacity) {
        capacity = Math.max(1, capacity);
        final int[] s = new int[capacity];
        final int[] e = new int[capacity];
        final String[] c = new String[capacity];
        System.arraycopy(this.starts, 0, s, 0, this.count);
        System.arraycopy(this.ends, 0, e, 0, this.count);
        System.arraycopy(this.codes, 0, c, 0, this.count);
        this.starts = s;
        this.ends = e;
        this.codes = c;
    }
}
