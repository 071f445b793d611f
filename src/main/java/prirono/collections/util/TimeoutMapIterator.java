package prirono.collections.util;

import prirono.util.HeapLocator;

/**
 * Walks the keys of a TimeoutHashMap2; values come out unwrapped from their expiry-queue entries,
 * and removing an entry takes it out of the expiry queue too.
 */
public final class TimeoutMapIterator implements MMapIterator
{
  private final TimeoutHashMap2 owner;
  private final MMapIterator entryIterator;

  public TimeoutMapIterator(TimeoutHashMap2 owner)
  {
    this.owner = owner;
    this.entryIterator = TimeoutHashMap2.getEntries(owner).mapIterator();
  }

  private static Object unwrap(Object entry)
  { return entry == null ? null : TimeoutHashMap2.unwrapEntryValue(entry); }

  public int size() { return entryIterator.size(); }
  public boolean hasNext() { return entryIterator.hasNext(); }
  public Object next() { return entryIterator.next(); }
  public Object nextKey() { return entryIterator.next(); }
  public Object nextValue() { return unwrap(entryIterator.nextValue()); }
  public Object current() { return entryIterator.current(); }
  public Object key() { return entryIterator.current(); }
  public Object currentKey() { return entryIterator.current(); }
  public Object peekValue() { return unwrap(entryIterator.peekValue()); }
  public Object value() { return peekValue(); }
  public Object getValue() { return peekValue(); }
  public Object currentValue() { return peekValue(); }
  public boolean advance() { if ( !hasNext() ) return false; next(); return true; }

  /**
   * Removes the entry from the map and from the expiry queue, so both stay the same size.
   */
  public Object removeCurrent()
  {
    HeapLocator locator = (HeapLocator)entryIterator.peekValue();
    // A second call without next reports the entry removed before, which has already left the
    // queue.
    boolean live = locator != null
        && TimeoutHashMap2.getEntries(owner).get(entryIterator.current()) == locator;
    Object removed = entryIterator.removeCurrent();
    if ( live ) TimeoutHashMap2.getExpiryQueue(owner).removeLocator(locator);
    return unwrap(removed);
  }
  public void remove() { removeCurrent(); }
} // end TimeoutMapIterator
