/*
 * Growable array of primitive longs, with only the first size slots in use. It also implements
 * RangeComparator by index (swap and compare), so sort can hand it to ArrayUtil.sortIndexedRange
 * over 0 to size.
 */
package prirono.util;

import prirono.collections.util.Comparisons;

public final class LongList implements RangeComparator{

    private long elements[];

    private int size = 0;

    /**
     * Size 0 shares ArrayUtil.EMPTY_LONGS until the first add replaces it.
     */
    public LongList(int initialSize) {
        if (initialSize!=0)
            elements = new long[initialSize];
        else
            elements = ArrayUtil.EMPTY_LONGS;
    }

    public LongList() {
        this(64);
    }

    private void ensureCapacity() {
        if (size==elements.length){
            // Grows by half with a floor of 4: 0 to 4, 4 to 6, 64 to 96.
            long t[] = new long[Math.max((elements.length * 3) / 2, 4)];
            System.arraycopy(elements, 0, t, 0, size);
            elements = t;
        }
    }

    public void add(long element) {
        ensureCapacity();
        elements[size++]=element;
    }

    /**
     * Caller must make sure the list is not empty first.
     */
    public long removeLast() {
        return elements[--size];
    }

    public long removeFirst() {
        long e = elements[0];
        // Shifts all remaining elements down one place, so the cost is linear in size.
        System.arraycopy(elements, 1, elements, 0, --size);
        return e;
    }

    public int count() {
        return size;
    }

    public boolean isEmpty() {
        if (size==0)
            return true;
        else
            return false;
    }

    /**
     * Index must be below count(); only the array length bounds it.
     */
    public long get(int index) {
        return elements[index];
    }

    public long[] toArray() {
        long v[] = new long[size];
        System.arraycopy(elements, 0, v, 0, size);
        return v;
    }

    /**
     * Swaps two slots; this is the swap step sortIndexedRange drives.
     */
    public void onRange(int a, int b) {
        long tmp = elements[a];
        elements[a] = elements[b];
        elements[b] = tmp;
    }

    public int compareRanges(int a, int b) {
        return Comparisons.compareLongs(elements[a], elements[b]);
    }

    public void set(long value, int index) {
        elements[index]=value;
    }

    /**
     * Linear scan from fromIndex; returns -1 when the value is absent.
     */
    public int indexOf(long value, int fromIndex) {
        for (int i = fromIndex ; i<size;i++){
            if (elements[i]==value)
                return i;
        }
        return -1;
    }

    public int indexOf(long value) {
        return indexOf(value,0);
    }

    public void sort() {
        ArrayUtil.sortIndexedRange(this, 0, size);
    }

    @Override
    public String toString() {
        return StringUtil.longsToString(elements, 0, size);
    }

}
