/*
 * Stores a map as two CircularArrayLists kept position-aligned: the key at position i pairs with
 * the value at position i. Lookups find the key's position with indexOf and read the value at the
 * same position, and every removal deletes that position from both lists. put appends a new pair
 * each time and returns null, so it does not replace an existing entry. ParallelArrayMapIterator
 * reads and edits both lists through getKeys and getValues.
 */
package prirono.collections.util;

import prirono.util.CharArrayBuilder;
import prirono.util.RangeHandler;
import prirono.util.Renderable;
import prirono.util.TextAppender;

public final class ParallelArrayMap
implements MutableMapCollection, RangeHandler, Renderable
{
  private final CircularArrayList keys, values;

  public ParallelArrayMap(int initialCapacity)
  {
    keys = new CircularArrayList(initialCapacity);
    values = new CircularArrayList(initialCapacity);
  } // end constructor

  public ParallelArrayMap() { this(4); }

  public int size() { return keys.size(); } 
  public boolean isEmpty() { return keys.isEmpty(); } 

  /**
   * The same range is forwarded to both lists so positions stay paired.
   */
  public void onRange(int from,int to)
  { keys.onRange(from,to); values.onRange(from,to); }

  public Object put(Object key,Object value)
  { keys.add(key); values.add(value); return null; }

  public void putAll(MapCollection values)
  {
    // A null or empty source is skipped.
    if ( values != null && !values.isEmpty() ) putAllFrom(values.mapIterator_2());
  } // end putAll

  public void putAllFrom(IMapIterator iterator)
  {
    while ( iterator.hasNext() )
    {
      keys.add(iterator.next());
      // peekValue after next gives the value of the entry next just returned.
      values.add(iterator.peekValue());
    }
  }
  
  public Object remove(Object key)
  {
    int index = keys.indexOf(key);
    if ( index < 0 ) return null;
    // The key goes first; the value removed from the same position is what gets returned.
    keys.remove(index); return values.remove(index);
  } // end remove

  public Object get(Object key)
  {
    int index = keys.indexOf(key);
    if ( index < 0 ) return null;
    return values.get(index);
  } // end get

  public Object keyAt(int idx)
  { return keys.get(idx); } // end keyAt

  public Object valueAt(int idx)
  { return values.get(idx); } // end valueAt

  public boolean containsKey(Object key)
  { return keys.containsKey(key); } 

  public Object getFirstKey() { return keys.getFirstKey(); }

  public TextAppender renderTo(TextAppender output)
  {
    output.appendChar('{');
    // Two pairs a to 1 and b to 2 render as {a=1,b=2}.
    for (int i=0; i<keys.size(); i++)
    {
      if ( i != 0 ) output.appendChar(',');
      output.appendRaw(keys.get(i)).appendChar('=').appendRaw(values.get(i));
    }
    output.appendChar('}');
    return output;
  }

  @Override
  public String toString()
  { return renderTo(new CharArrayBuilder(keys.size()*32)).toString(); }

  public Object[] keys() { return keys.keys(); }
  public int keys(Object[] array) { return keys.keys(array); }

  public MMapIterator iterator()
  { return new ParallelArrayMapIterator(this); }
  public MMapIterator mapIterator()
  { return new ParallelArrayMapIterator(this); }
  public IMapIterator mapIterator_2() { return mapIterator(); }
  public IMapIterator iterator_2() { return iterator(); }
  public IMapIterator entryIterator() { return iterator(); }
  public IIterator keyIterator() { return iterator(); }

  static CircularArrayList getKeys(ParallelArrayMap map) { return map.keys; }
  static CircularArrayList getValues(ParallelArrayMap map) { return map.values; }
} // end ParallelArrayMap
