package prirono.collections.util;

import prirono.util.ArrayUtil;

/**
 * Compares two maps.
 * Maps are ordered first by size; if that is the same, the map holding the
 * smallest key that is missing from the other map is smaller; if both have the
 * same keys, the values are compared in key order.
 */
public final class MapComparator implements ObjectComparator {
    private final ObjectComparator keyComparator;
    private final ObjectComparator valueComparator;

    public MapComparator( ObjectComparator keyComparator, ObjectComparator valueComparator) {
        this.keyComparator   = keyComparator;
        this.valueComparator = valueComparator;
    }

    public int compare(Object a, Object b) {
        MapCollection mapA = (MapCollection) a;
        MapCollection mapB = (MapCollection) b;
        // A size difference decides the result first; only the sign is meaningful.
        int signum = mapA.size() - mapB.size();

        if (signum != 0) return signum;
        if (mapA.isEmpty()) return 0;

        Object[] keysA = mapA.keys();

        for (int i = 0; i < keysA.length; i++)
        {
            if (!mapB.containsKey(keysA[i]))
            {
                Object minKey = keysA[i];
                // Finds the smallest key of A missing from B, continuing from the first one found.
                for (i++; i < keysA.length; i++)
                {
                    if (!mapB.containsKey(keysA[i]))
                        if (keyComparator.compare(keysA[i], minKey) < 0) 
                            minKey = keysA[i];
                }

                IIterator iterator = mapB.mapIterator();
                while (iterator.hasNext())
                {
                    Object kB = iterator.next();
                    if (mapA.containsKey(kB)) continue;
                    // B holds a smaller missing key than A, so B is the smaller map.
                    if (keyComparator.compare(kB, minKey) < 0) return 1;
                }
                return -1;
            }
        }

        // Keys sets are equal here; values are compared in ascending key order.
        ArrayUtil.sortWithComparator(keysA, keyComparator);

        for (int i = 0; i < keysA.length; i++)
        {
            signum = valueComparator.compare(mapA.get(keysA[i]), mapB.get(keysA[i]));
            if (signum != 0) return signum;
        }

        return 0;
    }

}
