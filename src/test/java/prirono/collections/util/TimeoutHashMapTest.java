package prirono.collections.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import prirono.Clock;

/** Entries of a TimeoutHashMap expire after the timeout; refreshing on access is as asked. */
public class TimeoutHashMapTest {

    static final class TestClock implements Clock {
        long now;

        public long now() {
            return now;
        }
    }

    @Test
    public void accessRefreshesOnlyWhenAsked() {
        TestClock clock = new TestClock();
        TimeoutHashMap kept = new TimeoutHashMap(clock, 100, false);
        TimeoutHashMap refreshed = new TimeoutHashMap(clock, 100, true);
        kept.put("host", "a");
        refreshed.put("host", "a");

        clock.now = 80;
        assertEquals("a", kept.get("host"));
        assertEquals("a", refreshed.get("host"));

        clock.now = 150;
        assertNull(kept.get("host"));
        assertEquals("a", refreshed.get("host"));
    }
}
