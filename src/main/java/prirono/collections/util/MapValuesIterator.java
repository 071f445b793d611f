package prirono.collections.util;

/**
 * Walks a TimeoutHashMap's inner map, whose values are Link wrappers; the value views unwrap them
 * and keys pass through unchanged.
 */
public final class MapValuesIterator implements MMapIterator
{
  final MMapIterator entryIterator;
  final TimeoutHashMap owner;
  public MapValuesIterator(TimeoutHashMap owner)
  {
    this.owner = owner;
    this.entryIterator = TimeoutHashMap.getMap(owner).mapIterator();
  }
  public Object nextValue() { return ((Link)entryIterator.nextValue()).value; }
  public Object peek() { return entryIterator.peek(); }
  public Object peekValue() { return ((Link)entryIterator.peekValue()).value; }

  public int size() { return entryIterator.size(); }
  public boolean hasNext() { return entryIterator.hasNext(); }
  public Object next() { return entryIterator.next(); }
  public Object removeAndReturn()
  {
    Link removed = (Link)entryIterator.peekValue();
    Object value = removed.value;
    entryIterator.removeAndReturn();
    // The Link is also detached from the owner's timeout bookkeeping, so the entry does not stay
    // there after leaving the map.
    TimeoutHashMap.removeLinkOf(this.owner,removed);
    return value;
  }
} // end MapValuesIterator
