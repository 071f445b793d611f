package prirono.collections.util;

import prirono.Assert;
import prirono.Clock;
import prirono.Log;

/** This class implements a HashMap with a timeout on all its entries.
  * All keys contained in the map can only be retrieved until they are timed out.
  * If a "put()" call hits a key that has not yet timed out, the value is exchanged
  * and the old value is returned. If it has timed out, the old value is lost and
  * reported to {@link #onExpired(Object, Object)}.
  *
  * An entry is timed out when
  *
  * <code>entry.timestamp &lt; clock.now() - timeout</code>
  *
  * The entries are kept in a circular doubly linked list using their next/prev fields.
  * The <code>head</code> field holds the oldest entry; new entries are inserted at the end
  * of the list. When refreshing on access is in effect, an accessed entry gets a new
  * timestamp and is moved to the end of the list.
  * Timed out entries are removed from the head of the list on access.
  */
public final class TimeoutHashMap implements MapCollection {
    /**
     * Entries expire once their timestamp is older than now minus timeout, e.g. with timeout 100
     * and now 1000 an entry stamped 899 is expired while one stamped 900 is not.
     */
    private final Clock clock;
    private long timeout;

    private final boolean refreshOnAccess;
    private final HashMap map;
    private Link head;


    public TimeoutHashMap(Clock clock, int initialSize, long timeout, boolean refreshOnTouch) {
        if (clock == null) {
            Assert.isTrue(false, "prirono.j.util.HashMapConstTimeOut.java(HashMapConstTimeOut.java:59)");
        }
        if (timeout <0) {
            Assert.isTrue(false, "prirono.j.util.HashMapConstTimeOut.java(HashMapConstTimeOut.java:60)");
        }
        this.clock=clock;
        map=new HashMap(initialSize);
        this.timeout=timeout;
        this.refreshOnAccess=refreshOnTouch;
    }

    public TimeoutHashMap(Clock now, long timeout, boolean refreshOnTouch) {
        this(now,17,timeout,refreshOnTouch);
    }

    /**
     * This method is executed whenever an entry with the key
     * <code>key</code> and the value <code>value</code>
     * has timed out.
     */
    protected void onExpired(Object key, Object value) {
        // by default, nothing happens...
    }

    /**
     * Walks the ring from head and checks that every link is the one the map holds for its key,
     * that next and prev point back, and that the ring length equals the map size; the size check
     * inside the loop stops a ring that never returns to head.
     */
    public final boolean checkConsistency(){
        if (!map.checkHashcodes()) return false;
        if (head==null) {
            if (map.isEmpty()) {
                return true;
            } else {
                Log.log("Head is null, but map contains keys? "+map.size(), 5, "HashMapCTO");
                return false;
            }
        } else {
            int expectedSize=map.size();
            Link prev= head;
            int foundSize=0;
            do {
                foundSize++;
                Object inMap=map.get(prev.key);
                if (inMap!=prev) {
                    Log.log("Link "+prev+" != "+inMap+" in map", 5, "HashMapCTO");
                    return false;
                }
                if (prev.next==null || prev.next.prev!=prev) {
                    Log.log("Link "+inMap+" have strange next linking: "+prev.next, 5, "HashMapCTO");
                    return false;
                }
                if (prev.prev==null || prev.prev.next!=prev) {
                    Log.log("Link "+inMap+" have strange prev linking: "+prev.prev, 5, "HashMapCTO");
                    return false;
                }
                if (foundSize>expectedSize) {
                    Log.log("Loop detected! "+prev, 5, "HashMapCTO");
                    return false;
                }
                prev=prev.next;
            } while (prev!=head);
            if (foundSize!=expectedSize) {
                Log.log("Wrong number of keys "+expectedSize+ " != " + foundSize, 5, "HashMapCTO");
                return false;
            }
        }
        return true;
    }

    /**
     * Appends before head, which is the tail of the circular list, so the list stays ordered from
     * oldest to newest timestamp.
     */
    private void insertLink(Link newLink) {
        if (head==null) {
            head=newLink;
            head.next=head;
            head.prev=head;
        } else {
            newLink.next= head;
            newLink.prev= head.prev;
            head.prev.next=newLink;
            head.prev=newLink;
        }
    }

    /**
     * Returns false only when the removed link was the sole element, leaving head null; otherwise
     * head moves forward if it was the removed link.
     */
    private boolean removeLink(Link newLink) {
        if (head==newLink) {
            if (head==head.next) {
                head=null;
                return false;
            }
            head= head.next;
        }
        newLink.prev.next=newLink.next;
        newLink.next.prev=newLink.prev;
        return true;
    }

    /**
     * Removes the key from the map and the ring and then reports the pair to onExpired, so every
     * caller of this method treats the entry as timed out.
     */
    private boolean removeEntry(Link newLink) {
        // Remove old link...
        Link old=(Link)map.remove(newLink.key);
        removeLink(newLink);
        if (old!=newLink) {
            checkConsistency();
            Assert.isTrue(false, "Key:"+newLink+" got "+old);
        }
        onExpired(newLink.key, newLink.value);
        return true;
    }

    /**
     * Removes at most maxRemove entries from the head and stops at the first entry that has not
     * timed out, because the list is ordered by timestamp.
     */
    private void expireEntries(long now, int maxRemove) {
        long topTime=now-timeout;
        Link prev= head;
        if (head==null) return;
        do {
            if (prev.timestamp<topTime) {
                removeEntry(prev);
                // Reading next after removal still works because removeLink leaves the removed
                // link's own next and prev untouched.
                prev= prev.next;
                if (head==null) return;
                maxRemove--;
                if (maxRemove<=0) return;
            } else return;
        } while (true);

    }

    /**
     * Purge the contents of this map of all entries timed out.
     */
    public final void purgeExpired() {
        // Passing the map size as the limit lets one call remove every timed out entry.
        expireEntries(clock.now(),map.size());
    }

    /**
     * Sets the new timestamp and moves the link to the end of the list, keeping the oldest first
     * order that expireEntries relies on.
     */
    private boolean touch(Link blah, long now) {
        blah.timestamp=now;

        removeLink(blah);
        boolean res=true;
        insertLink(blah);

        return res;
    }

    /**
     * A timed out entry that is hit again is re-stamped and keeps the new value, but its old value
     * goes to onExpired and null is returned as if the key were new.
     */
    public final Object put(Object key, Object value) {
        long now=clock.now();
        Link link=(Link)map.get(key);
        if (link==null) {
            // Create new link
            link=new Link(key, value, now);
            insertLink(link);
            map.put(key,link);
            // Each call expires at most two old entries, which keeps put cheap while letting the
            // map shrink over time.
            expireEntries(now, 2);
            return null;
        }
        // Remember old value
        Object oldValue= link.value;
        // Check wether key is timed out
        boolean timedOut=false;
        if (link.timestamp < now-timeout) {
            timedOut=true;
        }
        // Refresh it if timeouts are refreshed on each access...
        if (timedOut) {
            // A timed out entry is always re-stamped, even when refreshing on access is off,
            // because it now holds a fresh value.
            touch(link, now);
        } else {
            if (refreshOnAccess) {
                touch(link, now);
            }
        }
        // Expiry runs after the touch, so the entry just refreshed is at the end of the list and
        // is not removed here.
        expireEntries(now, 2);
        link.value=value;
        if (timedOut) {
            onExpired(key, oldValue);
            return null;
        }
        return oldValue;
    }

    public final Object remove(Object key) {
        expireEntries(clock.now(), 2);
        return removeByKey(key);
    }

    /**
     * Unlike removeEntry, this does not call onExpired, since the key is removed on request rather
     * than by timeout.
     */
    private Object removeByKey(Object key) {
        Link link=(Link)map.remove(key);
        if (link == null) return null;
        removeLink(link);
        return link.value;
    }

    public final Object get(Object key) {
        long now=clock.now();
        expireEntries(now, 2);
        Link link=(Link)map.get(key);
        if (link==null) return null;
        // The bounded expiry above may not have reached this entry, so its own age is checked
        // again here.
        if (link.timestamp<now-timeout) {
            removeEntry(link);
            return null;
        }
        if (refreshOnAccess) touch(link, now);
        return link.value;
    }

    public final int size() {
        purgeExpired();
        return map.size();
    }

    public final boolean isEmpty() {
        purgeExpired();
        return map.isEmpty();
    }

    public final Object getFirstKey() {
        return firstEntry().key;
    }

    /**
     * Loops until the map's first key belongs to an entry that has not timed out; each expired one
     * is removed and reported.
     */
    private Link firstEntry() {
        // Return first entry
        long now=clock.now();
        long topTime=now-timeout;
        expireEntries(now, 2);
        do {
            Object firstKey=map.getFirstKey();
            Link link=(Link)map.get(firstKey);
            if (link.timestamp < topTime) {
                removeEntry(link);
                // do again
            } else {
                return link;
            }
        } while (true);
    }

    /**
     * Fill <code>keys</code> with all keys in the hashmap.
     * @param keys array that this method can add keys to
     * @param startIndex where in the array to start writing
     * @return number of keys written to the array.
     */
    public final int copyKeys(Object[] keys, int startIndex) {
        // The caller must provide room for every live key from startIndex on; the array is not
        // grown.
        int idx=startIndex;
        purgeExpired();
        if (head==null) return 0;
        Link prev= head;
        do {
            keys[idx++]=prev.key;
            prev= prev.next;
        } while (prev!= head);
        int written=idx-startIndex;
        return written;
    }

    public final int keys(Object[] result) {
        return copyKeys(result,0);
    }

    public final Object[] keys() {
        purgeExpired();
        int size=map.size();
        Object[] returnArr =new Object[size];
        int idx=0;
        Link prev= head;
        // Walks the ring from head, so keys come out from oldest to newest.
        while (idx<returnArr.length) {
            returnArr[idx++]=prev.key;
            prev= prev.next;
        }
        return returnArr;
    }

    /**
     * Like get, a hit refreshes the entry when refreshing on access is on.
     */
    public final boolean containsKey(Object s) {
        // Does this map contain key s?
        long now=clock.now();
        expireEntries(now, 2);
        Link link=(Link)map.get(s);
        if (link==null) return false;
        if (link.timestamp<now-timeout) {
            removeEntry(link);
            return false;
        }
        if (refreshOnAccess) touch(link, now);
        return true;
    }

    public final MMapIterator entries() {
        purgeExpired();
        return new MapValuesIterator(this);
    }

    public final MMapIterator entryIterator() {
        purgeExpired();
        return new MapValuesIterator(this);
    }

    @Override
    public final int hashCode() {
        return map.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (!(o instanceof TimeoutHashMap)) return false;
        return map.equals(((TimeoutHashMap)o).map);
    }

    /** @return an IMapIterator over the entries of this map, after timed out entries are purged. */
    public IMapIterator mapIterator() {
        return entryIterator();
    }

    public IIterator iterator() {
        return entries();
    }

    public IMapIterator entryMapIterator() {
        return entries();
    }

    public IMapIterator mapIterator_2() { return entries(); }

    public IIterator keyIterator() { return entries(); }

    static HashMap getMap(TimeoutHashMap timeoutMap) {
        return timeoutMap.map;
    }

    static boolean unlink(TimeoutHashMap timeoutMap, Link link) {
        return timeoutMap.removeLink(link);
    }
}
