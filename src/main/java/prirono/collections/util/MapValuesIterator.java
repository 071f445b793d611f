/*
 * Exposes the entry iterator of the map held by a TimeoutHashMap, whose entry values are Link
 * objects: nextValue, peekValue and removeCurrent unwrap Link.value, while the key calls pass
 * straight through. Removal drops the entry from the underlying iterator and then hands its Link
 * to TimeoutHashMap.unlink on the owner, so both are updated.
 */
package prirono.collections.util;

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
  public Object current() { return entryIterator.current(); }
  public Object peekValue() { return ((Link)entryIterator.peekValue()).value; }

  public int size() { return entryIterator.size(); }
  public boolean hasNext() { return entryIterator.hasNext(); }
  public Object next() { return entryIterator.next(); }
  public Object removeCurrent()
  {
    // The Link is captured before the entry is removed so it can be passed to unlink afterwards.
    Link removed = (Link)entryIterator.peekValue();
    Object value = removed.value;
    entryIterator.removeCurrent();
    TimeoutHashMap.unlink(this.owner,removed);
    return value;
  }
  public Object nextKey() { return next(); }
  public Object key() { return current(); }
  public Object currentKey() { return current(); }
  public Object value() { return peekValue(); }
  public Object getValue() { return peekValue(); }
  public Object currentValue() { return peekValue(); }
  /**
   * advance returns false instead of throwing when no entry is left.
   */
  public boolean advance() { if ( !hasNext() ) return false; next(); return true; }
  public void remove() { removeCurrent(); }
} // end MapValuesIterator
