package prirono.util;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Comparator;

/**
 * Static helpers for arrays: shared empty arrays, comparing, hashing, converting,
 * shuffling and sorting.
 */
public final class ArrayUtil {

    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final long[] EMPTY_LONGS = new long[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    private ArrayUtil() {
    }

    /** Whether both arrays hold the same bytes; two nulls are equal. */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        if (a == b) return true;
        if (a == null || b == null || a.length != b.length) return false;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /** Whether the first length bytes of both arrays are the same. */
    public static boolean bytesEqualPrefix(byte[] a, byte[] b, int length) {
        if (a.length < length || b.length < length) return false;
        for (int i = 0; i < length; i++) {
            if (a[i] != b[i]) return false;
        }
        return true;
    }

    /** XORs every byte of the array with the mask, in place. */
    public static void xorBytes(byte[] bytes, byte mask) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= mask;
        }
    }

    /** A hash of the elements in order; null elements hash as 0. */
    public static int arrayHash(Object[] array) {
        int hash = 1;
        for (int i = 0; i < array.length; i++) {
            hash = 31 * hash + (array[i] == null ? 0 : array[i].hashCode());
        }
        return hash;
    }

    /** The numbers in the array as longs. */
    public static long[] toLongArray(Object[] numbers) {
        long[] result = new long[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            result[i] = ((Number) numbers[i]).longValue();
        }
        return result;
    }

    /** The strings of the list, in order. */
    public static String[] toStringArray(CircularArrayList list) {
        String[] result = new String[list.size()];
        list.keys(result);
        return result;
    }

    /** Puts the elements in random order, in place. */
    public static void shuffle(Object[] array) {
        for (int i = array.length - 1; i > 0; i--) {
            int j = MathUtil.randomInt(i + 1);
            Object tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
        }
    }

    /**
     * Reverses the order of count elements starting at start. The range may run past the end of
     * the array and continue at index 0, as in a circular list.
     */
    public static void shuffleRange(Object[] array, int start, int count) {
        int lo = 0;
        int hi = count - 1;
        while (lo < hi) {
            int i = (start + lo) % array.length;
            int j = (start + hi) % array.length;
            Object tmp = array[i];
            array[i] = array[j];
            array[j] = tmp;
            lo++;
            hi--;
        }
    }

    /** Sorts the elements from index from (inclusive) to to (exclusive) in ascending order. */
    public static void sortLongRange(long[] array, int from, int to) {
        // Insertion sort for short runs, merge sort otherwise.
        if (to - from < 2) return;
        long[] tmp = new long[to - from];
        sortLongs(array, tmp, from, to);
    }

    private static void sortLongs(long[] a, long[] tmp, int from, int to) {
        if (to - from <= 8) {
            for (int i = from + 1; i < to; i++) {
                long v = a[i];
                int j = i - 1;
                while (j >= from && a[j] > v) {
                    a[j + 1] = a[j];
                    j--;
                }
                a[j + 1] = v;
            }
            return;
        }
        int mid = (from + to) >>> 1;
        sortLongs(a, tmp, from, mid);
        sortLongs(a, tmp, mid, to);
        if (a[mid - 1] <= a[mid]) return;
        System.arraycopy(a, from, tmp, 0, to - from);
        int i = 0, j = mid - from, k = from;
        int iEnd = mid - from, jEnd = to - from;
        while (i < iEnd && j < jEnd) {
            a[k++] = (tmp[j] < tmp[i]) ? tmp[j++] : tmp[i++];
        }
        while (i < iEnd) a[k++] = tmp[i++];
        while (j < jEnd) a[k++] = tmp[j++];
    }

    /**
     * Sorts the entries from index from (inclusive) to to (exclusive) of an indexed container,
     * using its compareRanges to compare two entries and its onRange to swap them.
     */
    public static void sortIndexedRange(RangeComparator items, int from, int to) {
        // Heap sort: in place, using only compare and swap.
        int n = to - from;
        for (int i = n / 2 - 1; i >= 0; i--) {
            siftDown(items, from, i, n);
        }
        for (int end = n - 1; end > 0; end--) {
            items.onRange(from, from + end);
            siftDown(items, from, 0, end);
        }
    }

    private static void siftDown(RangeComparator items, int base, int root, int n) {
        for (;;) {
            int child = 2 * root + 1;
            if (child >= n) return;
            if (child + 1 < n && items.compareRanges(base + child, base + child + 1) < 0) child++;
            if (items.compareRanges(base + root, base + child) >= 0) return;
            items.onRange(base + root, base + child);
            root = child;
        }
    }

    /** Sorts the array with the comparator; equal elements keep their order. */
    public static void sortWithComparator(Object[] array, Comparator comparator) {
        sortObjectsWith(comparator, array);
    }

    /** Sorts the array with the comparator; equal elements keep their order. */
    public static void sortWithComparator(Comparator comparator, Object[] array) {
        sortObjectsWith(comparator, array);
    }

    /** Sorts the array with the comparator; equal elements keep their order. */
    public static void sortObjectsWith(Comparator comparator, Object[] array) {
        if (array.length < 2) return;
        Object[] tmp = new Object[array.length];
        mergeSort(array, tmp, 0, array.length, comparator);
    }

    private static void mergeSort(Object[] a, Object[] tmp, int from, int to, Comparator c) {
        if (to - from <= 8) {
            for (int i = from + 1; i < to; i++) {
                Object v = a[i];
                int j = i - 1;
                while (j >= from && c.compare(a[j], v) > 0) {
                    a[j + 1] = a[j];
                    j--;
                }
                a[j + 1] = v;
            }
            return;
        }
        int mid = (from + to) >>> 1;
        mergeSort(a, tmp, from, mid, c);
        mergeSort(a, tmp, mid, to, c);
        if (c.compare(a[mid - 1], a[mid]) <= 0) return;
        System.arraycopy(a, from, tmp, from, to - from);
        int i = from, j = mid, k = from;
        while (i < mid && j < to) {
            a[k++] = (c.compare(tmp[j], tmp[i]) < 0) ? tmp[j++] : tmp[i++];
        }
        while (i < mid) a[k++] = tmp[i++];
        while (j < to) a[k++] = tmp[j++];
    }
}
