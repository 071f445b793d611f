/*
 * Maps each index object to a key object and keeps the entries in a LocatorHeap ordered by key
 * under the supplied comparator, so the entry with the smallest key is read or removed without a
 * search. A HashMap from index to HeapLocator gives direct lookup; each locator carries the key as
 * its heap key and the index as its value. Every put and remove updates both structures together.
 * Removed locators are cleared and kept in a pool for reuse by obtainEntry.
 */
package prirono.collections.util;

import prirono.util.HeapLocator;
import prirono.util.HeapLocator2;
import prirono.util.LocatorHeap;

public final class LinkedOrderedMap
implements MapCollection
{
  /**
   * Pool of cleared locators; recycleEntry stops adding once it holds 16, so further ones are
   * simply dropped.
   */
  private final CircularArrayList entryPool = new CircularArrayList(16);
  private final HashMap index = new HashMap();
  /**
   * Heap over the same locators that the index map holds.
   */
  private final LocatorHeap order;
  
  public LinkedOrderedMap(ObjectComparator comparator)
  { order = new LocatorHeap(comparator); }

  private void recycleEntry(HeapLocator locator)
  {
    if ( entryPool.size() < 16 )
    {
      entryPool.add(locator); 
      locator.replaceKey(null); // clean locator key
      locator.setValue(null); // clean locator value
    }
  } // end recycleEntry
  private HeapLocator obtainEntry(Object index,Object key)
  {
    // An empty pool means a fresh locator; HeapLocator2 takes the key first and the index second.
    if ( entryPool.isEmpty() ) return new HeapLocator2(key,index);
    else
    {
      HeapLocator entry = (HeapLocator)entryPool.removeLast();
      entry.setValue(index); // reset entry value
      entry.replaceKey(key); // reset entry key
      return entry;
    }
  } // end obtainEntry

  public boolean isEmpty() { return index.isEmpty(); }
  public int size() { return index.size(); }
  
  public Object removeKey(Object index)
  {
    // The hash lookup is removed first; an absent index returns null and leaves the heap
    // untouched.
    HeapLocator locator = (HeapLocator)this.index.remove(index);
    if ( locator == null ) return null;
    order.removeLocator(locator);
    // The key is read before recycleEntry nulls it out.
    Object key = locator.getKey();
    recycleEntry(locator);
    return key;
  }

  /**
   * Returns the smallest key itself, whereas getFirstKey returns the index object stored with that
   * key.
   */
  public Object oldestValue() { return order.getMinKey(); }
  public Object getFirstKey()
  {
    HeapLocator locator = order.getMinLocator();
    if ( locator == null ) return null;
    return locator.getValue();
  }
  public Object removeOldest()
  {
    if ( order.isEmpty() ) return null;
    HeapLocator locator = order.extractMin();
    // The index is read before recycleEntry clears the locator, because it is needed to drop the
    // hash entry.
    Object index = locator.getValue();
    recycleEntry(locator);
    this.index.remove(index);
    return index;
  } // end removeOldest

  public Object putEntry(Object index,Object key)
  {
    HeapLocator old = (HeapLocator)this.index.get(index);
    if ( old != null )
    {
      // An index already present keeps its locator; only its key changes, and the previous key is
      // returned.
      Object replaced = old.replaceKey(key);
      // bubbleUp moves the entry up or down as needed, so the heap stays ordered whichever way
      // the key changes.
      order.bubbleUp(old);
      return replaced;
    }
    else
    {
      // A new index returns null, as does a missing one in get and removeKey.
      old = obtainEntry(index,key);
      this.index.put(index, old);
      order.insertLocator(old);
    }
    return null;
  } // end putEntry

  public Object get(Object index)
  {
    HeapLocator ret = (HeapLocator)this.index.get(index);
    if ( ret == null ) return null;
    return ret.getKey();
  } // end get

  public boolean containsKey(Object index)
  { return this.index.containsKey(index); }
  
  public Object[] keys()
  {
    Object[] array = new Object[size()];
    copyKeysInto(array,0);
    return array;
  }
  public int keys(Object[] array)
  { return copyKeysInto(array,0); }  
  /**
   * Keys are copied from the index map, not read from the heap.
   */
  public int copyKeysInto(Object[] destination,int offset)
  { return this.index.keys(destination,offset); }
  
  /**
   * Every iterator form walks the index map rather than the heap.
   */
  public IMapIterator iterator_2()
  { return this.index.iterator(); }
  public IMapIterator mapIterator_2()
  { return this.index.mapIterator(); }
  public IIterator iterator() { return iterator_2(); }
  public IMapIterator mapIterator() { return mapIterator_2(); }
  public IMapIterator entryIterator() { return mapIterator_2(); }
  public IIterator keyIterator() { return iterator_2(); }
} // end LinkedOrderedMap
