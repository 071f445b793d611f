package prirono.collections.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** What HashMap's iterators promise when entries leave the map during the walk. */
public class HashMapIterationTest {

    @Test
    public void removalWhileIteratingSkipsRemovedAndKeepsOrder() {
        HashMap map = new HashMap(2);
        for (int i = 1; i <= 9; i++)
            map.put(i, "v" + i);

        List<Object> seen = new ArrayList<Object>();
        for (MMapIterator it = map.iterator(); it.hasNext();) {
            Object key = it.next();
            seen.add(key);
            int k = (Integer) key;
            if (k == 2) {
                assertEquals("v2", it.removeCurrent()); // through the iterator,
                map.remove(3); // then the entry it would return next, through the map
            } else if (k == 4) {
                map.remove(4); // the entry it stands on, through the map,
                map.remove(5); // then the one that followed it
            } else if (k == 6) {
                map.remove(1); // behind the iterator
                map.remove(8); // ahead of it
            } else if (k == 7) {
                it.removeCurrent();
            }
        }

        assertEquals(java.util.Arrays.asList((Object) 1, 2, 4, 6, 7, 9), seen);
        assertArrayEquals(new Object[] { 6, 9 }, map.keys());
        assertEquals(2, map.size());
        assertNull(map.get(7));
        assertEquals("v9", map.get(9));
        assertTrue(map.checkHashcodes());
    }
}
