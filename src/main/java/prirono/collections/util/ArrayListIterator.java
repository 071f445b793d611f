/*
 * Walks a CircularArrayList by index with a two-state cursor: while atStart is true, index is the
 * slot the next call to next returns; otherwise it is the slot of the element last returned.
 * removeCurrent deletes that element, keeps it in pending and returns to the atStart state, so the
 * following next yields whatever moved into the same slot. Every public call except size first
 * compares the list's modification count with expectedVersion and reports a mismatch through
 * Assert.check.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Assert;

/**
 * Cursor over a CircularArrayList; after removeCurrent it sits before index, so the next call to
 * next returns the element that slid into that slot.
 */
public final class ArrayListIterator implements ElementIterator
{
  /**
   * The constructor's index is returned as-is by the first next, so passing 0 starts at the front.
   */
  private int index; private boolean atStart;
  /**
   * Holds the element removed last, so current and removeCurrent can still report it while atStart
   * is true; next clears it.
   */
  private Object pending;
  /**
   * Taken at construction and re-read after the iterator's own removals, so only outside edits
   * make checkVersion fail.
   */
  private int expectedVersion;
  final CircularArrayList list;

  public ArrayListIterator(CircularArrayList list,int index)
  {
    this.list = list;
    atStart = true;
    pending = null;
    this.index = index;
    expectedVersion = CircularArrayList.getModCount(list);
  } // end constructor

  public int size() { return CircularArrayList.getSize(list); }

  public boolean hasNext()
  {
    checkVersion();
    if ( atStart )
    {
      if ( index < CircularArrayList.getSize(list) ) return true;
    }
    else
    {
      // After a next, the following element is index+1; with size 3 and index 2 this is false.
      if ( index+1 < CircularArrayList.getSize(list) ) return true;
    }
    return false;
  } // end hasNext

  public Object next()
  {
    checkVersion();
    if ( atStart )
    {
      if ( index < CircularArrayList.getSize(list) )
      {
        atStart = false;
        pending = null;
        // The first step does not move index; it only leaves the atStart state and returns the
        // slot the cursor was given.
        return list.getUnchecked(index);
      }
    }
    else
    {
      if ( index+1 < CircularArrayList.getSize(list) )
      {
        // Moving index before reading keeps index pointing at the element just returned, which
        // current and removeCurrent rely on.
        index++;
        return list.getUnchecked(index);
      }
    }
    throw new NoSuchElementException();
  } // end next

  public Object current()
  {
    checkVersion();
    if ( atStart ) // element removed last
      return pending;
    return list.getUnchecked(index);
  } // end peek
  public Object removeCurrent()
  {
    checkVersion();
    // A second removeCurrent without a next in between removes nothing and returns the same
    // pending element.
    if ( atStart )
      return pending;
    else
    {
      atStart = true;
      pending = list.getUnchecked(index);  
      list.remove(index);
      // list.remove changes the modification count, so without this refresh the next call would
      // fail the check.
      expectedVersion = CircularArrayList.getModCount(list);
    }
    return pending;
  }
  public void remove() { removeCurrent(); }
  private void checkVersion()
      { if ( expectedVersion != CircularArrayList.getModCount(list) )
            Assert.check(false,"Concurrent error. Version is "+
                CircularArrayList.getModCount(list)+" expected "+expectedVersion+
                ". Size="+CircularArrayList.getSize(list)+". Index="+index); }
} // end ArrayListIterator
