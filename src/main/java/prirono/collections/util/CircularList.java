/*
 * Keeps elements in a ring of doubly linked nodes, so appending, prepending and reading either end
 * take constant time, while access by index walks from whichever end is closer. Every insertion
 * goes through obtainNode, which counts the element, bumps modCount and reuses a pooled node when
 * one is available. Every removal goes through unlinkNode, which splices the node out and passes
 * it to recycleNode. The static accessors at the end give package code, such as the list's
 * iterator, access to modCount, size, index lookup and unlinking.
 */
package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.util.CharArrayBuilder;

/**
 * A circular doubly linked list.
 * <pre>
 *        head.previous is the tail
 * </pre>
 * Removed nodes are kept in a small pool and reused for later insertions.
 */
public final class CircularList implements ListCollection
{
    private ListNode head = null;
    private int size = 0;
    private int modCount = 0;

    // Pool of recycled nodes:
    private ListNode freeList = null;
    /**
     * Counts the nodes on freeList, which is a stack linked through the next field.
     */
    private int freeCount = 0;
    /**
     * The pool may hold up to size / poolDivisor nodes, and never fewer than minPoolSize.
     */
    private final int poolDivisor;
    private final int minPoolSize;


    // some node maintenance methods: -------------------------
    private ListNode obtainNode(Object value) {
        // Counts the element before it is linked, so every caller must link the returned node
        // straight away.
        modCount++;
        size++;
        if (freeCount == 0) return new ListNode(value);

        ListNode node = freeList;
        // The last pooled node has a null next, so an emptied pool leaves freeList null.
        freeList      = freeList.next; // might be null
        freeCount --;

        // A reused node still has stale links; the caller overwrites next and previous when it
        // links the node.
        node.value = value;

        return node;
    }

    private void recycleNode(ListNode node)
    {
        // size has already been decremented here. With the default divisor of 128, a list of 2048
        // elements lets the pool grow to 16 nodes, while a list of 100 keeps the minimum of 8. A
        // node that does not fit is simply dropped.
        if (freeCount < minPoolSize || freeCount < size / poolDivisor)
        {
            freeCount++;
            node.next    = freeList;
            node.previous = null;
            node.value = null;
            freeList     = node; // Becomes the first element
        }
    }
    
    private void unlinkNode(ListNode node)
    {
        modCount++;

        // When the last element goes, the node only pointed to itself, so clearing head is enough.
        if (--size == 0) head = null;
        else
        {
            node.next.previous = node.previous;
            node.previous.next     = node.next;
            // When the head is removed, its successor becomes head, so the remaining elements keep
            // their order.
            if (head == node) head = head.next;
        }
        recycleNode(node);
    }
    
    private ListNode nodeAt(int index)
    {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException
                    ("Linkedlist does not have an entry " + index + ". Size is " + size);

        ListNode returnValue = head;
        // Walks forward for indices in the first half and backward otherwise. For size 10 and
        // index 8, it takes 2 steps back: head.previous is index 9, then index 8.
        if (index <= (size >>> 1))
            for (int i = 0; i < index; i++)  returnValue = returnValue.next;
        else
            for (int i = size - index; i > 0; i--) returnValue = returnValue.previous;

        return returnValue;
    }
    

    // public methods: -------------------------------------
    public CircularList()
    {
        // Defaults: a pool limit of size/128, with at least 8 nodes allowed.
        this.poolDivisor   = 128;
        this.minPoolSize = 8;
    }

    public void clear()
    {
        // Only the ring is dropped; the pooled nodes and freeCount stay as they are.
        modCount++;
        head = null;
        size    = 0;
    }



    public int size()
    {
        return size;
    }

    public boolean isEmpty()
    {
        return size == 0;
    }

    /**
     * A single node closes the ring by pointing to itself in both directions.
     */
    private boolean linkAsOnly(ListNode first)
    {
        head = first;
        first.next = first;
        first.previous = first;
        return true;
    }


    private boolean appendNode(ListNode node)
    {
        if (head == null) return linkAsOnly(node);
        
        // The new node goes between the old tail and head and becomes the tail; head does not
        // move.
        node.next = head;
        node.previous = head.previous;

        head.previous           = node;
        // node.previous is the old tail at this point.
        node.previous.next      = node;
        return true;
    }

    public boolean add(Object obj)
    {
        return appendNode(obtainNode(obj));
    }

    public void addFirst(Object obj)
    {
        ListNode node = obtainNode(obj);
        if (head == null)
        {
            linkAsOnly(node);
            return;
        }

        node.next = head;
        node.previous = head.previous;

        // Reaches the old tail through head.previous before the next line overwrites it.
        head.previous.next      = node;
        head.previous           = node;
        // This is the same splice as appendNode, except that head moves to the new node.
        head = node;
    }

    public void addLast(Object obj) { add(obj); }

    public void push(Object obj)
    {
        add(obj);
    }

    public boolean addAll( CircularList source)
    {
        ListNode node = source.head;
        int count = source.size();

        // Steps by size, not until the chain reaches null, because the list is circular. The size
        // is read once before the loop, so adding a list to itself copies each element once.
        for (int i = 0; i < count; i++)
        {
            add(node.value);
            node = node.next;
        }

        // Reports whether anything was copied.
        return count != 0;
    }

    public boolean addAll(Collection objects)
    {
        IIterator elements = objects.iterator();

        while (elements.hasNext()) {
            add(elements.next());
        }
        // Returns true even when objects is empty.
        return true;
    }


    private final ListNode findNode(Object obj)
    {
        ListNode node = head;

        // Null is searched separately so that equals is never called on null. Both loops run
        // exactly size times, because the ring has no null end.
        if (obj == null)
        {
            for (int i = size; --i >= 0; node = node.next)
            {
                if (node.value == null) return node;
            }
        }
        else
        {
            for (int i = size; --i >= 0; node = node.next)
            {
                if ((obj == node.value)
                        || (obj.equals(node.value))) return node;
            }
        }

        // Only the first match in head-to-tail order is found; null means no match.
        return null;
    }


    public boolean containsKey(Object obj)
    {
        return findNode(obj) != null;
    }

    public Object get(int index)
    {
        return nodeAt(index).value;
    }

    public Object getAt(int index) { return get(index); }

    public Object getFirst() { return getFirstKey(); }

    public Object getFirstKey()
    {
        if (size == 0) throw  new NoSuchElementException();

        return head.value;
    }

    public Object getLast()
    {
        if (size == 0) throw  new NoSuchElementException();

        // The tail is head.previous.
        return head.previous.value;
    }

    public Object removeAt(int index)
    {
        ListNode node = nodeAt(index);
        // The value is read before unlinking, because recycleNode clears it on a pooled node.
        Object result = node.value;
        unlinkNode(node);
        return result;
    }

    public Object removeFirst()
    {
        // The empty case gets NoSuchElementException instead of the IndexOutOfBoundsException that
        // nodeAt would throw.
        if (size == 0) throw new NoSuchElementException();
        
        return removeAt(0);
    }

    public boolean remove(Object obj)
    {
        ListNode node = findNode(obj);
        
        if (node == null)   return false;
        
        unlinkNode(node);
        
        return true;
    }


    @Override
    public String toString()
    {
        if (size == 0) return "{}";

        CharArrayBuilder str = new CharArrayBuilder();
        ListNode node = head;
        str.appendChar2('{');
        // Prints size-1 elements, each followed by a comma, and then the last one, so there is no
        // trailing comma: three elements a, b, c give {a,b,c}.
        for (int i = 0; i < size-1; i++)
        {
            str.appendRaw(node.value);
            str.appendChar2(',');
            node = node.next;
        }
        str.appendRaw(node.value);
        str.appendChar2('}');
        return str.toString();
    }

    /**
     * Writes all size elements starting at fromIndex, so the array needs that much room. Returns
     * the count, not the end position.
     */
    public int copyInto(Object[] objArr, int fromIndex)
    {
        ListNode node = head;
        int i = 0;
        int pos = fromIndex;

        while (i < size)
        {
            objArr[pos++] = node.value;
            node    = node.next;
            i++;
        }
        return size;
    }

    public int keys(Object[] objArr)
    {
        return copyInto( objArr, 0);
    }

    public Object[] keys()
    {
        Object[] objArr = new Object[size];
        copyInto(objArr, 0);
        return objArr;

    }


    // iterator methods: -----------------------------

    public ElementIterator nodeIterator()
    {
        // An empty list shares Cursor.EMPTY instead of building an iterator.
        if (isEmpty()) return Cursor.EMPTY;

        return new CircularListIterator(this, 0);
    }

    public IIterator iterator()
    {
        return nodeIterator();
    }

    public ElementIterator elementIterator() { return nodeIterator(); }

    public IIterator elements() { return nodeIterator(); }

    public IIterator rawIterator() { return nodeIterator(); }

    public IIterator circularIterator() { return nodeIterator(); }

    /**
     * Package-level hooks that let an iterator check for concurrent modification and remove nodes
     * through the list's own bookkeeping.
     */
    static int modCountOf(CircularList list) {
        return list.modCount;
    }

    static int sizeOf(CircularList list) {
        return list.size;
    }

    static ListNode peekNodeAt(CircularList list, int index) {
        return list.nodeAt(index);
    }

    static void unlinkFrom(CircularList list, ListNode node) {
        list.unlinkNode(node);
    }
}
