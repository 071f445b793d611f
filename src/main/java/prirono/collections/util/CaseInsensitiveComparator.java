package prirono.collections.util;

/**
 * This comparator performs case-insensitive comparisons
 * of the objects' string values.
 */
public class CaseInsensitiveComparator implements ObjectComparator
{

    CaseInsensitiveComparator() {}

    public int compare(Object obj_a, Object obj_b)
    {
        if (obj_a == obj_b) return 0;
        if (obj_a == null) return -1;
        if (obj_b == null) return 1;

        // Null sorts first; non-null objects are compared by their toString, ignoring case.
        return Comparators.compareStringsIgnoreCase(obj_a.toString(), obj_b.toString());
    }
}
