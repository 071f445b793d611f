package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Assert;

/**
 * Cursor over a CircularList from a given index; after removeCurrent it sits before index, so the
 * next call to next returns the element that followed the removed one. Any change to the list
 * that does not go through the cursor fails the version check.
 */
public final class CircularListIterator implements ElementIterator
{
  private int index;
  private boolean atStart;
  private Object pending;
  private ListNode node;
  /** Node that followed the removed one, so next does not have to walk the list again. */
  private ListNode follow;
  private int expectedVersion;
  final CircularList list;

  public CircularListIterator(CircularList list,int index)
  {
    this.list = list;
    this.index = index;
    atStart = true;
    expectedVersion = CircularList.modCountOf(list);
  } // end constructor

  public int size() { return CircularList.sizeOf(list); }

  public boolean hasNext()
  {
    checkVersion();
    if ( atStart ) return index < CircularList.sizeOf(list);
    return index+1 < CircularList.sizeOf(list);
  } // end hasNext

  public Object next()
  {
    if ( !hasNext() ) throw new NoSuchElementException();
    if ( atStart )
    {
      atStart = false;
      pending = null;
      node = follow != null ? follow : CircularList.peekNodeAt(list,index);
      follow = null;
    }
    else
    {
      index++;
      node = node.next;
    }
    return node.value;
  } // end next

  public Object current()
  {
    checkVersion();
    if ( atStart ) // element removed last
      return pending;
    return node.value;
  } // end current

  public Object removeCurrent()
  {
    checkVersion();
    if ( atStart ) return pending;
    atStart = true;
    // The value is taken first, since the unlinked node may be cleared for reuse.
    pending = node.value;
    ListNode after = node.next;
    CircularList.unlinkFrom(list,node);
    node = null;
    follow = index < CircularList.sizeOf(list) ? after : null;
    expectedVersion = CircularList.modCountOf(list);
    return pending;
  } // end removeCurrent

  public void remove() { removeCurrent(); }

  private void checkVersion()
  {
    if ( expectedVersion != CircularList.modCountOf(list) )
      Assert.check(false,"Concurrent error. Version is "+CircularList.modCountOf(list)+
          " expected "+expectedVersion+". Size="+CircularList.sizeOf(list)+". Index="+index);
  }
} // end CircularListIterator
