package prirono.collections.util;

/**
 * Straightforward class for incrementing and decrementing
 * a counter for each of N objects.
 */
public final class ReferenceCounter
{
    private final HashMap counts = new  HashMap();

    public int increment(Object obj) {
        // Counts are boxed Integers; an absent key means a count of zero.
        Integer val = (Integer) counts.get(obj);

        if (val == null) {
            counts.put(obj, 1);
            // Returns the count before this increment, so 0 means first reference.
            return 0;
        }
        else {
            counts.put(obj, val.intValue() + 1);
            return val.intValue();
        }
    }

    public int decrement(Object obj)
    {
        Integer i = (Integer) counts.get(obj);
        if (i == null) return 0;
        int val = i.intValue();
        if (val == 1) counts.remove(obj);
        else counts.put(obj, val-1);
        // Returns the count before this decrement; 1 means the object is now gone, and 0 means it
        // was never counted.
        return val;
    }

    public boolean isEmpty()
    {
        return counts.isEmpty();
    }

    public Collection getCounts()
    {
        return counts;
    }

    @Override
    public int hashCode() {
        return counts.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null) return false;
        if (o.getClass() != getClass ()) return false;
        return ((ReferenceCounter) o).counts.equals(counts);
    }

    /**
     * Takes one reference of the oldest counted object away and returns that object.
     * @return the object, or null when nothing is counted.
     */
    public Object takeNext()
    {
        Object obj = counts.getFirstKey();
        if (obj != null) decrement(obj);
        return obj;
    }
}
