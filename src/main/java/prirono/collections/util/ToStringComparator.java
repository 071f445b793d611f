/*
 * Orders objects lexicographically by their String.valueOf text and puts null first. Identical
 * references return zero without building either string.
 */
package prirono.collections.util;

/**
 * Orders objects by their string values.
 */
public class ToStringComparator implements ObjectComparator
{
    ToStringComparator() {}

    public int compare(Object obj_a, Object obj_b)
    {
        if (obj_a == obj_b) return 0;
        if (obj_a == null) return -1;
        if (obj_b == null) return 1;
        String string_a = String.valueOf(obj_a);
        String string_b = String.valueOf(obj_b);

        return string_a.compareTo(string_b);
    }
}
