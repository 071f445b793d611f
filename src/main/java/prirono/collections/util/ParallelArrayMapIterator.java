/*
 * Walks a ParallelArrayMap position by position: while atStart is true, index is the position the
 * next step returns; otherwise it is the position last returned. removeCurrent deletes the pair at
 * index from both lists, keeps it in pendingKey and pendingValue, and returns to atStart so the
 * next step yields the pair that moved into that position.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

public final class ParallelArrayMapIterator implements MMapIterator
{
  private int index;
  private boolean atStart;
  private Object pendingKey;
  private Object pendingValue;
  
  final ParallelArrayMap map;

  public ParallelArrayMapIterator(ParallelArrayMap map)
  { 
    this.map = map;
    index = 0; atStart = true; 
  } // end constructor

  public int size() { return ParallelArrayMap.getKeys(map).size(); }

  public Object current()
  {
    if ( atStart ) return pendingKey;
    return ParallelArrayMap.getKeys(map).get(index);
  } // end peek

  public Object peekValue()
  {
    if ( atStart ) // value of the entry removed last
      return pendingValue;
    return ParallelArrayMap.getValues(map).get(index);
  } // end peekValue

  public boolean hasNext()
  {
    if ( atStart )
    {
      if ( index < ParallelArrayMap.getKeys(map).size() ) return true;
    }
    else
    {
      if ( index+1 < ParallelArrayMap.getKeys(map).size() ) return true;
    }
    return false;
  }
  
  /**
   * Shared by next and nextValue; the first step only leaves the atStart state, and later steps
   * advance index.
   */
  private void step()
  {
    // Throws NoSuchElementException when the lists are exhausted.
    if ( !hasNext() )
      throw new NoSuchElementException();
    if ( atStart )
    {
      atStart = false;
      pendingKey = pendingValue = null;
    }
    else index++;    
  } // end step
  
  public Object nextValue()
  {
    step();
    return peekValue();    
  } // end nextValue

  public Object next() { step(); return current(); }  
  
  public Object removeCurrent()
  {
    // Calling again before the next step removes nothing and repeats the last removed value.
    if ( atStart )
      return pendingValue;
    else
    {
      // With pairs at positions 0 and 1, removing at 0 leaves index 0, so the following next
      // returns the pair that was at 1.
      atStart = true;
      pendingKey = ParallelArrayMap.getKeys(map).remove(index);
      pendingValue = ParallelArrayMap.getValues(map).remove(index);
    }
    return pendingValue;    
  }
  public Object nextKey() { return next(); }
  public Object key() { return current(); }
  public Object currentKey() { return current(); }
  public Object value() { return peekValue(); }
  public Object getValue() { return peekValue(); }
  public Object currentValue() { return peekValue(); }
  public boolean advance() { if ( !hasNext() ) return false; next(); return true; }
  public void remove() { removeCurrent(); }
} // end ParallelArrayMapIterator
