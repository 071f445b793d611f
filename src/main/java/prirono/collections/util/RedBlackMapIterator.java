/*
 * In-order cursor over RedBlackMap nodes: it starts atStart on the node it is given, and each
 * later next moves to that node's successor in the tree. firstNode and lastNode are cached at
 * construction, and hasNext stops when current reaches lastNode, so removeCurrent adjusts them
 * when a deletion detaches a different node. hasNext and next compare the map's modCount with
 * expectedVersion, which removeCurrent refreshes after its own deletion.
 */
package prirono.collections.util;

import prirono.Assert;

public final class RedBlackMapIterator implements MMapIterator
{
  private RedBlackNode current;
  private boolean atStart;
  private Object pendingKey;
  private Object pendingValue;
  /**
   * Cached ends of the tree; lastNode is the stopping point for hasNext.
   */
  private RedBlackNode firstNode, lastNode;
  private int expectedVersion;
  final RedBlackMap map;

  public RedBlackMapIterator(RedBlackMap map,RedBlackNode current)
  {
    this.map = map;
    atStart = true;
    pendingKey = null;
    pendingValue = null;

    expectedVersion = RedBlackMap.getModCount(map);
    this.current = current;

    // An empty map leaves both ends null.
    if ( RedBlackMap.getSize(map) != 0 )
    {
      firstNode = RedBlackMap.getFirstNodeOf(map);
      lastNode = RedBlackMap.getLastNodeOf(map);
    }
    else
    { firstNode = null; lastNode = null; }
  } // end constructor

  public int size() { return RedBlackMap.getSize(map); }

  public boolean hasNext()
  {
    if ( expectedVersion != RedBlackMap.getModCount(map) )
       Assert.check(false,"Concurrent Modification in TreeMap. Version is "+
           RedBlackMap.getModCount(map)+" expected "+expectedVersion+
           ". Size="+RedBlackMap.getSize(map)+". Current="+current);
    if ( atStart )
    {
      // At the start, null current means there is nothing to return.
      if ( current != null ) return true;
    }
    else
    {
      // After a next, more entries remain unless current is the cached last node.
      if ( current != lastNode ) return true;
    }
    return false;
  } // end hasNext

  public Object next()
  {
    if ( expectedVersion != RedBlackMap.getModCount(map) )
       Assert.check(false,"Concurrent Modification in TreeMap. Version is "+
           RedBlackMap.getModCount(map)+" expected "+expectedVersion+
           ". Size="+RedBlackMap.getSize(map)+". Current="+current);
    if ( atStart )
    {
      atStart = false;
      pendingKey = null;
      pendingValue = null;
      return current.key;
    }
    else
    {
      // The successor is found from the tree links each time, so next costs a walk up or down the
      // tree.
      current = RedBlackMap.successorOf(map,current);
      // find successor node and return key
      return current.key;
    }
  } // end next

  public Object nextValue() { next(); return current.value; }

  public Object current()
  {
    if ( atStart ) return pendingKey;
    return current.key;
  } // end peek

  public Object peekValue()
  {
    if ( atStart ) // value of the entry removed last
      return pendingValue;
    return current.value;
  } // end peekValue

  /**
   * A second call before next removes nothing and returns the same pending value.
   */
  public Object removeCurrent()
  {
    if ( atStart )
      return pendingValue;
    else
    {
      atStart = true;
      pendingKey = current.key;
      pendingValue = current.value;
      // on removing a node the iterator continues to successor
      RedBlackNode node = current;
      // The successor is found before deletion while node's links are still intact; after the
      // deletion atStart makes next return it.
      current = RedBlackMap.successorOf(map,current);
      if ( node == firstNode ) firstNode = current;
      // A removed last node hands the stopping point to its predecessor, computed before the tree
      // changes.
      if ( node == lastNode ) lastNode = RedBlackMap.predecessorOf(map,node);
      // the detached node may be another one whose contents were moved into node
      RedBlackNode removed = RedBlackMap.deleteNodeOf(map,node);
      // The map's own deletion bumped modCount, so the snapshot is refreshed.
      expectedVersion = RedBlackMap.getModCount(map);
      // If deleteNode detached a neighbour after moving its contents into node, node now holds
      // that entry, so any cached reference to the detached node is redirected to node.
      if ( removed == firstNode ) firstNode = node;
      if ( removed == lastNode ) lastNode = node;
      // When the detached node was the successor, its key now lives in node, so next must return
      // node.
      if ( removed == current ) current = node; // revert
      if ( removed != null ) removed.unlink();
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
} // end RedBlackMapIterator
