package prirono.collections.util;

/**
 * Compares the elements of 2 collections in iteration order.
 * The first differing element decides; if one collection is a prefix
 * of the other, the shorter one is smaller.
 */
public final class CollectionComparator implements ObjectComparator
{
    private final Comparator elementComparator;

    public CollectionComparator(Comparator elementComparator)
    {
        this.elementComparator = elementComparator;
    }

    public int compare(Object a, Object b)
    {
        IIterator setA = ((Collection) a).iterator();
        IIterator setB = ((Collection) b).iterator();

        while (setA.hasNext()) {
            // A ran on after B ended, so the longer collection is the larger one.
            if (!setB.hasNext()) return 1;
            int signum = elementComparator.compare(setA.next(), setB.next());
            if (signum != 0) return signum;
        }

        // A ended first, so B is larger unless it has ended too.
        return setB.hasNext() ? -1 : 0;
    }
}
