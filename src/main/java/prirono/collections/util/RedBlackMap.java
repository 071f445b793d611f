/*
 * Sorted map stored as a red-black tree ordered by the supplied ObjectComparator. put descends to
 * the insertion point, attaches a red node and repairs colours by recolouring and rotate;
 * deleteNode turns a two-child node into a one-child node by swapping contents with a neighbour,
 * splices it out and restores black heights. modCount changes on clear, on inserting a new key and
 * on deletion, so RedBlackMapIterator can detect edits, and the static accessors at the end let
 * that iterator walk and delete nodes. Keys are matched only through the comparator.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

public final class RedBlackMap implements MutableMapCollection
{
    /**
     * Null exactly when size is 0.
     */
    private RedBlackNode root = null;
    private int size = 0;
    /**
     * A put that only replaces a value leaves this unchanged.
     */
    private int modCount = 0;
    
    private final ObjectComparator comparator;
    
    public RedBlackMap(ObjectComparator comparator)
    { this.comparator=comparator; }
    
    /**
     * Drops the whole tree at once; the nodes are not unlinked.
     */
    public void clear()
    { modCount++; size = 0; root = null; }
    
    public int size() { return size; }
    public boolean isEmpty()
    { if ( size == 0 ) return true; return false; }
    
    /**
     * The leftmost node holds the smallest key; an empty map throws NoSuchElementException, which
     * getFirstKey and getLastKey pass on.
     */
    private RedBlackNode getFirstNode()
    {
        if ( size == 0 ) throw new NoSuchElementException();
        RedBlackNode node = root;
        while ( node.left != null ) node = node.left;
        return node;
    }
    public Object getFirstKey() { return getFirstNode().key; }
    
    private RedBlackNode getLastNode()
    {
        if ( size == 0 ) throw new NoSuchElementException();
        RedBlackNode node = root;
        while ( node.right != null ) node = node.right;
        return node;
    }
    public Object getLastKey() { return getLastNode().key; }
    public Object lastKey() { return getLastKey(); }
    
    /**
     * With nearest true, a failed search returns the last node visited, which is the node the key
     * would be attached under; with false it returns null.
     */
    private RedBlackNode findNode(Object key, boolean nearest)
    {
        if ( size == 0 ) return null;
        RedBlackNode node = root;
        int cmp;
        while ( true )
        {
            cmp = comparator.compare(key, node.key);
            if ( cmp == 0 ) return node;
            else if ( cmp < 0 )
            {
                if ( node.left == null )
                {
                    if ( nearest ) return node;
                    return null;
                }
                node = node.left;
            }
            else if ( cmp > 0 )
            {
                if ( node.right == null )
                {
                    if ( nearest ) return node;
                    return null;
                }
                node = node.right;
            }
        }
    }
    public Object get(Object key)
    {
        RedBlackNode node = findNode(key, false);
        if ( node == null ) return null;
        return node.value;
    }
    public boolean containsKey(Object key)
    {
        if ( findNode(key, false) == null ) return false;
        return true;
    }
    
    /**
     * Without a right subtree, climbs while node is a right child; the first ancestor reached from
     * its left side is next, and null means node held the largest key.
     */
    private RedBlackNode successor(RedBlackNode node)
    {
        if ( node.right == null )
        {
            while ( node.parent != null && node.parent.right == node )
                node = node.parent;
            return node.parent;
        }
        else
        {
            // With a right subtree, the next key is the leftmost node of that subtree.
            node = node.right;
            while ( node.left != null )
                node = node.left;
            return node;
        }
    }
    /**
     * Mirror of successor: the rightmost node of the left subtree, or the first ancestor reached
     * from its right side.
     */
    private RedBlackNode predecessor(RedBlackNode node)
    {
        if ( node.left == null )
        {
            while ( node.parent != null && node.parent.left == node )
                node = node.parent;
            return node.parent;
        }
        else
        {
            node = node.left;
            while ( node.right != null )
                node = node.right;
            return node;
        }
    }
    /**
     * Rotating left at A with right child B makes B take A's place, A becomes B's left child, and
     * B's former left subtree becomes A's right subtree; rotating right is the mirror.
     */
    private void rotate(RedBlackNode node, boolean left)
    {
        RedBlackNode rotated;
        if ( left )
        {
            rotated = node.right;
            node.right = rotated.left;
            if ( node.right != null ) node.right.parent = node;
            rotated.left = node;
        }
        else
        {
            rotated = node.left;
            node.left = rotated.right;
            if ( node.left != null ) node.left.parent = node;
            rotated.right = node;
        }
        // The parent's child link, or root, must point at the rotated node, or the subtree would
        // be lost.
        rotated.parent = node.parent;
        node.parent = rotated;
        if ( rotated.parent == null ) root = rotated;
        else
        {
            if ( rotated.parent.left == node ) rotated.parent.left = rotated;
            else rotated.parent.right = rotated;
        }    
    }
    public Object put(Object key, Object value)
    {
        RedBlackNode node = root, parent = null;
        int cmp;
        
        // An empty tree takes the new node as a black root.
        if ( node == null )
        {
            root = new RedBlackNode(null, key, value);
            root.black = true; modCount++; size++;
            return null;
        }
        
        while ( true )
        {
            cmp = comparator.compare(key, node.key);
            // An equal key replaces only the value and returns the old one; size and modCount stay
            // unchanged.
            if ( cmp == 0 )
            {
                Object ret = node.value;
                node.value = value;
                return ret;
            }
            else if ( cmp < 0 )
            {
                if ( node.left == null ) break;
                node = node.left;
            }
            else if ( cmp > 0 )
            {
                if ( node.right == null ) break;
                node = node.right;
            }
        }
        
        // The new node starts red, since black defaults to false, and the last comparison tells
        // which side of its parent it takes.
        node = new RedBlackNode(node, key, value);
        if ( cmp > 0 ) node.parent.right = node;
        else node.parent.left =  node;
        
        modCount++; size++;
        
        // A red uncle is handled by recolouring parent and uncle black and grandparent red, then
        // repeating two levels up. The loop ends at the root, painted black, or at a black parent.
        while ( true )
        {
            parent = node.parent;
            if ( parent == null ) { node.black = true; return null; }
            if ( parent.black ) return null;
            // prePare for red case
            RedBlackNode grandParent = parent.parent;
            // A red parent cannot be the root, which is black, so grandParent is never null here.
            RedBlackNode uncle =
                grandParent.left == parent ? grandParent.right : grandParent.left;
            if ( uncle == null || uncle.black ) break;
            uncle.black = true; parent.black = true; grandParent.black = false;
            node = grandParent;
        }
        
        //black recurse case
        parent = node.parent;
        // With a black or missing uncle, one or two rotations finish the repair, and the
        // grandparent turns red.
        RedBlackNode grandParent = parent.parent;
        grandParent.black = false;
        
        boolean parentLeft = grandParent.left == parent;
        boolean nodeLeft = parent.left == node;
        // Node and parent on opposite sides need a rotation at parent first, so node rises and
        // ends black at the top. Inserting 1, 2, 3 in order takes the same-side branch: 3 hangs
        // right of red 2, a left rotation at 1 makes 2 the black root with red children 1 and 3.
        if ( parentLeft ^ nodeLeft )
        {
            rotate(parent, parentLeft);
            rotate(grandParent, nodeLeft);
            node.black = true;
        }
        else
        {
            rotate(grandParent, !nodeLeft);
            parent.black = true;
        }
        return null;
    }
    
    /**
     * Returns the node actually detached, which holds the removed key and value even when they
     * were swapped in from the argument, so callers must use the return value.
     */
    private RedBlackNode deleteNode(RedBlackNode node)
    {
        modCount++; size--;
        
        // The size is decremented first, so removing the only node just clears the root.
        if ( size == 0 ) { root = null; return node; }
        
        if ( node.left != null && node.right != null )
        {
            RedBlackNode swap;
            // Both neighbours exist because the node has two children; which one is swapped in
            // alternates with the parity of the new size.
            if ( size % 2 == 0 ) swap = successor(node);
            else swap = predecessor(node);
            Object key,value;
            key = node.key;
            node.key = swap.key;
            swap.key = key;
            value = node.value;
            node.value = swap.value;
            swap.value = value;
            node = swap;
        }
        // From here node has at most one child, which takes its place.
        RedBlackNode child;
        if ( node.left == null ) child = node.right; else child = node.left;
        if ( child != null ) child.parent = node.parent;
        if ( node.parent == null )
        {
            root = child;
            // A root with at most one child and nodes left after removal must have that child, so
            // child is not null here.
            child.black = true;
            return node;
        }
        else
        {
            if ( node.parent.left == node ) node.parent.left = child;
            else node.parent.right = child;
        }
        
        // removing a red node keeps the balance
        if ( !node.black ) return node;
        
        // a red child takes over the black colour
        if ( child != null && !child.black ) { child.black = true; return node; }
        
        // black deletion
        
        RedBlackNode current = child;
        // Removing a black node leaves the child's path one black short; the loop pushes that
        // deficit up. current may be null, and the side is still found because the sibling on the
        // other side cannot be missing.
        RedBlackNode parent = node.parent;
        
        while ( parent != null )
        {
            boolean left = parent.left == current;
            RedBlackNode sibling = left ? parent.right : parent.left;
            
            // A red sibling is rotated above parent and the colours swapped, so the next pass sees
            // a black sibling on the same side.
            if ( sibling != null && !sibling.black )
            {
                rotate(parent, left); parent.black = false; sibling.black = true;
            }
            else if ( left )
            {
                if ( sibling.right == null || sibling.right.black )
                {
                    if ( sibling.left == null || sibling.left.black )
                    {
                        // Both nephews black: the sibling turns red; a red parent absorbs the
                        // deficit by turning black, otherwise the deficit moves up to parent.
                        sibling.black = false;
                        if ( !parent.black ) { parent.black = true; break; }
                        current = parent; parent = parent.parent;
                    }
                    else
                    {
                        // Only the near nephew red: a double rotation lifts it into parent's place
                        // with parent's colour, which ends the repair.
                        sibling.left.black = parent.black;
                        parent.black = true;
                        rotate(sibling, false);
                        rotate(parent, true);
                        break;
                    }
                }
                else
                {
                    // Far nephew red: one rotation lifts the sibling with parent's colour, and
                    // parent and far nephew turn black.
                    sibling.black = parent.black;
                    parent.black = true;
                    sibling.right.black = true;
                    rotate(parent, true);
                    break;
                }
            }
            else
            {
                // Mirror of the left-side cases above, with left and right swapped.
                if ( sibling.left == null || sibling.left.black )
                {
                    if ( sibling.right == null || sibling.right.black )
                    {
                        sibling.black = false;
                        if ( !parent.black ) { parent.black = true; break; }
                        current = parent; parent = parent.parent;
                    }
                    else
                    {
                        sibling.right.black = parent.black;
                        parent.black = true;
                        rotate(sibling, true);
                        rotate(parent, false);
                        break;
                    }
                }
                else
                {
                    sibling.black = parent.black;
                    parent.black = true;
                    sibling.left.black = true;
                    rotate(parent, false);
                    break;
                }
            }
        }
        return node;
    }
    
    public Object remove(Object key)
    {
        if ( size == 0 ) return null;
        
        RedBlackNode node = root;
        int cmp;
        while ( true )
        {
            cmp = comparator.compare(key, node.key);
            // The value is read from the detached node, because deleteNode may have swapped
            // contents.
            if ( cmp == 0 ) return deleteNode(node).unlink().value;
            else if ( cmp < 0 )
            {
                if ( node.left == null ) return null;
                node = node.left;
            }
            else if ( cmp > 0 )
            {
                if ( node.right == null ) return null;
                node = node.right;
            }
        }
    }
    
    public void putAll(MapCollection collection)
    {
        IMapIterator it = collection.mapIterator_2();
        while ( it.hasNext() ) put(it.next(),it.peekValue());
    }
    public int copyKeysInto(Object[] array, int start)
    {
        IMapIterator it = iterator();
        int index = start;
        while ( it.hasNext() ) array[index++] = it.next();
        // Returns size rather than the count written, and needs room for size keys from start.
        return size;
    }
    public int keys(Object[] output)
    { return copyKeysInto(output,0); }
    public Object[] keys()
    {
        Object[] array = new Object[size];
        copyKeysInto(array,0);
        return array;
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Maps are equal when sizes match and an in-order walk pairs each key, by this map's
        // comparator, with a value that is identical or equal by equals.
        if ( o == null || !(o instanceof RedBlackMap) ) return false;
        
        if ( this == o ) return true;
        RedBlackMap other = (RedBlackMap)o;
        
        if ( size != other.size ) return false;
        
        if ( size == 0 ) return true;
        
        IMapIterator it1 = mapIterator();
        IMapIterator it2 = other.mapIterator();
        while ( it1.hasNext() && it2.hasNext() )
        {
            Object k1 = it1.next(), k2 = it2.next();
            if ( k1 == k2 || comparator.compare(k1,k2) == 0 )
            {
                Object v1 = it1.peekValue(), v2 = it2.peekValue();
                if ( v1 == v2 || (v1 != null && v1.equals(v2)) ) continue;
            }
            return false;
        }
        return true;
    }
    
    public MMapIterator iterator()
    {
        // An empty map returns the shared MMapIterator.EMPTY instead of a new iterator.
        if ( size == 0 ) return MMapIterator.EMPTY;
        return new RedBlackMapIterator(this, getFirstNode());
    }
    
    public IMapIterator iterator_2()  { return iterator(); }
    public MMapIterator mapIterator() { return iterator(); }
    public IMapIterator mapIterator_2() { return iterator(); }
    public IMapIterator entryIterator() { return iterator(); }
    public IIterator keyIterator() { return iterator(); }
    
    /**
     * Package-level accessors that let RedBlackMapIterator read counts and walk or delete nodes.
     */
    static int getModCount(RedBlackMap map) { return map.modCount; }
    static int getSize(RedBlackMap map) { return map.size; }
    static RedBlackNode getFirstNodeOf(RedBlackMap map) { return map.getFirstNode(); }
    static RedBlackNode getLastNodeOf(RedBlackMap map) { return map.getLastNode(); }
    static RedBlackNode successorOf(RedBlackMap map, RedBlackNode node) { return map.successor(node); }
    static RedBlackNode predecessorOf(RedBlackMap map, RedBlackNode node) { return map.predecessor(node); }
    static RedBlackNode deleteNodeOf(RedBlackMap map, RedBlackNode node) { return map.deleteNode(node); }
}
