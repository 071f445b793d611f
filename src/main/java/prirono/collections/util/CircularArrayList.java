package prirono.collections.util;

import java.util.NoSuchElementException;

import prirono.Assert;
import prirono.util.ArrayUtil;
import prirono.util.RangeHandler;

/**
 * The {@code CircularArrayList} is a real array class, a space preponderantly data structure.
 * <p> Inside, {@code CircularArrayList} uses an array which
 * will auto grow if necessary.
 * </p>
 *
 * As a {@code Collection}, it contains different operations of
 * getting, setting with different ways of indexing, iterating and so on.
 *
 * This class is not thread aware.
 *
 *
 * @see ListCollection which is squeletal part of the class.
 */
public final
class CircularArrayList implements ListCollection, ListView, ObjectArray, RangeHandler  // Not thread "aware"
{

    protected Object[] elements;
    /**
     * count is the number of live elements; head is the physical index of the first one and tail
     * the physical index one past the last, both wrapping at the array length.
     */
    private int count;
    /** tail is the index of the next element to add*/
    private int tail;
    /** first entry */
    private int head;

    private int modCount=0;

    /**
     * Inner constructor. This way we can reuse an array and let someone else take care of its content...
     */
    public CircularArrayList(final Object[] array, int startOffset, int count, boolean doCopy) {
        if (array==null) {
            Assert.isTrue(false,"Arraylist created with nullpointer.");
        }
        if (startOffset< 0) {
            Assert.isTrue(false,"Arraylist must be with a positiv offset.");
        }
        if (count< 0) {
            Assert.isTrue(false,"Arraylist cannot be initialized with a negative size of elements");
        }
        if (doCopy) {
            elements= new Object[count];
            System.arraycopy(array, startOffset, elements, 0, count);
            head=0;
        } else {
            elements=array;
            head =startOffset;
        }
        tail = head;
        // Advancing by count sets tail and count; when the array is shared and startOffset plus
        // count passes its end, tail wraps to the start.
        advanceTail(count);
    }

    public CircularArrayList(final Object[] array, boolean doCopy) {
        this (array,0,array.length,doCopy);
    }

    public CircularArrayList(int initialSize, boolean cloneArray) {
        if (initialSize< 0) {
            Assert.isTrue(false,"Arraylist must be initialized with at least 0 elements. Was "+initialSize);
        }
        if (initialSize ==0) {
            // A zero size shares the common empty array; the first add replaces it through
            // ensureSpace.
            elements= ArrayUtil.EMPTY_OBJECTS;
        } else if (cloneArray) {
            elements= new Object[initialSize];
        } else {
            elements= new Object[initialSize];
        }
        head = tail = count=0;
    }

    public CircularArrayList(int initialSize) {
        this(initialSize, false);
    }

    /**
     * Default constructor. Create an empty circularArrayList.
     */
    public CircularArrayList() {
        this(30);
    }

    public CircularArrayList(Collection initialContent) {
        elements= new Object[initialContent.size()];
        initialContent.keys(elements);
        // move count
        advanceTail(initialContent.size());
    }

    /**
     * Compact the array to the smallest possible size.
     */
    public void compact() {
        if (count ==elements.length) return;
        Object[] newArr;
        if (count ==0) {
            newArr= ArrayUtil.EMPTY_OBJECTS;
        } else {
            newArr=new Object[count];
            // The live elements may wrap around the array end, so they are copied in two parts to
            // put them in order from index 0.
            int copyCount=Math.min(count, elements.length -head);
            System.arraycopy(elements, head, newArr,0,copyCount);
            if (copyCount!= count) {
                System.arraycopy(elements, 0, newArr,copyCount, count -copyCount);
            }
        }
        head =0;
        tail = count;
        this.elements = newArr;
    }

    private void ensureSpace(int freeSlots) {
        if (count + freeSlots> elements.length) {
            // Grows by half, or to the needed size plus that many extra slots if larger, e.g.
            // length 10, count 10, needing 8 gives max(15, 26) = 26.
            resize(Math.max(elements.length * 3 / 2,count+freeSlots*2));
        }
    }

    private void resize(int newSize) {
        Object[] newArr=new Object[newSize];
        int copyCount=Math.min(count, elements.length -head);
        System.arraycopy(elements, head, newArr,0,copyCount);
        if (copyCount!= count) {
            System.arraycopy(elements, 0, newArr,copyCount, count -copyCount);
        }
        head =0;
        tail = count;
        this.elements=newArr;
    }

    /**
    * Checks wether list is large enough to hold <code>minimumSize</code>, if
    * not, it grows the array (by half of <code>minimumSize</code>, limited by
    * <code>thresshold</code>) and extends the list to <code>minimumSize</code> elements.
    */
    public void ensureCapacity(int minimumSize, int thresshold) {
        // Grows if needed and then extends the list itself to minimumSize elements; the new slots
        // hold whatever the array already had there.
        if (count >=minimumSize) return;
        if (elements.length<minimumSize) {
            resize(Math.max(minimumSize,Math.min((minimumSize*3/2),thresshold)));
        }
        // Advance end pointer
        advanceTail(minimumSize - count);
    }

    /**
     * Used when the array is full and the head slot has just been overwritten: both ends move one
     * step so the overwritten slot becomes the last element and count stays the same.
     */
    private void incrementIndices() {
        // Vi fortsaetter med at incremente
        modCount++;
        if (tail < elements.length-1) tail++;
        else tail =0;

        if (head < elements.length-1) head++;
        else head =0;
    }

    private void advanceTail(int i) {
        modCount++;
        tail+=i;
        if (tail >= elements.length) tail-=elements.length;
        count+=i;
    }

    /**
     * Returns the new tail, which is the physical slot of the element just dropped; when the list
     * becomes empty the indices reset to 0 but the returned slot is still the old one.
     */
    private int retreatTail(int i) {
        modCount++;
        tail-=i;
        if (tail<0) tail+=elements.length;
        count-=i;
        int idx=tail;
        if (count==0) {
            head =0;
            tail =0;
        }
        return idx;
    }

    /**
     * When the list becomes empty both ends go back to 0.
     */
    private void advanceHead(int i) {
        modCount++;
        head+=i;
        if (head >= elements.length) head-=elements.length;
        // Could be count==0
        count-=i;

        if (count==0) {
            head=tail=0;
        }
    }

    private void retreatHead(int i) {
        modCount++;
        head-=i;
        if (head<0) head+=elements.length;
        count+=i;
    }

    /**
     * Maps a logical index to its slot, e.g. length 8, head 6, index 3 gives slot 1.
     */
    private int toPhysical(int idx) {
        int val=head+idx;
        if (val>=elements.length) val-=elements.length;
        return val;
    }

    private int toLogical(int idx) {
        int val=idx-head;
        if (val<0) val+=elements.length;
        return val;
    }

    /** @return the number of items in this CircularArrayList (toplevel). */
    public int size() {
        return count;
    }

    /** @return <code>true</code> if the list is empty. */
    public boolean isEmpty() {
        return count == 0;
    }

    public int freeSpace() {
        return elements.length- count;
    }

    /**
     * Replace the element at <code>index</code> in this list with <code>obj</code>.
     */
    public Object set(final int index, final Object obj) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException(index+" of "+ count);
        }
        // Resolve index; assert that this is an index < current size
        int loc=toPhysical(index);
        // put object to this location
        Object old= elements[loc];
        elements[loc] = obj;
        return old;
    }

    /** Alias for {@link #add(Object)} */
    public void addLast(Object msg) {
        add(msg);
    }

    /** Add an item to the end of this list */
    public boolean add(Object msg) {
        ensureSpace(1);
        elements[tail] =msg;
        advanceTail(1);
        return true;
    }

    /** Add an item to the top of this list.
     * Call {@link #removeFirst()} to remove the head.
     */
    public void addFirst(Object msg) {
        ensureSpace(1);
        // ensureSpace comes first so that head can step back into a free slot without overwriting
        // the tail.
        retreatHead(1);
        elements[head]=msg;
    }

    /**
     * If the list has free space, append <code>msg</code> and return {@code null}.
     * Otherwise replace the head (first element) of this list, move it to the end
     * and return the overwritten element.
     */
    public Object replaceHead(Object msg) {
        // When full, the new element replaces the oldest and becomes the newest, so the list
        // behaves as a fixed-size ring buffer.
        if (freeSpace()>0) {
            add(msg);
            return null;
        } else {
            // As the count is > 0, we overwrite head and advance...
            Object old= elements[head];
            elements[head]=msg;
            incrementIndices();
            return old;
        }
    }

    public void addAllFirst(Object[] msgs) {
        ensureSpace(msgs.length);
        // Head moves back by the array length first so set can write the new elements at logical 0
        // and onward in order.
        retreatHead(msgs.length);
        for (int i=0;i<msgs.length;i++) set(i, msgs[i]);
    }

    /** Add the contents of <code>arr</code> to the head of this list */
    public void prependAll(Collection arr) {
        addAllFirst(arr.keys());
    }

    public void insert(int pos, Object msg)
    {
        if (pos<0||pos>count) {
            throw new IndexOutOfBoundsException();
        }
        if (pos==count)
        {
            addLast(msg);
            return;
        }
        if (pos==0)
        {
            addFirst(msg);
            return;
        }
        ensureSpace(1);
        // figure out wether we grab end items, or start items
        int p=toPhysical(pos);
        // Shifts whichever side is shorter: before the midpoint the elements in front move one
        // step left and head moves back, otherwise the elements behind move one step right and
        // tail moves on.
        if (pos< count /2)
        {
            // The slot just before p, wrapping to the array end when p is 0.
            int ptarget=(elements.length+p-1)%elements.length;
            pos--;
            if (head <=ptarget)
            {
                // move items from head .. p left
                if (head ==0)
                {
                    elements[elements.length - 1] =elements[0];
                    System.arraycopy(elements,1,elements,0,pos);
                }
                else
                {
                    System.arraycopy(elements,head,elements,head -1,pos+1);
                }
            }
            else
            {
                // part 1 (end of array and begin to end...)

                int copySize=elements.length-head;
                System.arraycopy(elements,head,elements,head -1, copySize);
                // copy first item to last
                elements[elements.length-1] =elements[0];
                // then copy from index1 to index2 -1
                int copySize2=ptarget;
                if (copySize2!=0)
                {
                    System.arraycopy(elements,1,elements,0,copySize2);
                }
            }
            elements[ptarget]=msg;
            retreatHead(1);
        }
        else
        {

            // hoej... The nice special roll-around case
            if (p<this.tail)
            {
                // easy case, no roll around
                if (this.tail ==elements.length)
                {
                    // move top item to 0...
                    elements[0]=elements[elements.length-1];
                    int copySize=elements.length-p-1;
                    System.arraycopy(elements,p,elements,p +1,copySize);
                }
                else
                {
                    System.arraycopy(elements,p,elements,p +1, tail -p);
                }
            }
            else
            {
                // item at 0..this.tail +1 moves ahead... Item length-1 moves to 0
                System.arraycopy(elements,0,elements,1, tail);
                elements[0]=elements[elements.length-1];

                if (p!=elements.length-1)
                {
                    // copy roll-a-round from p to (length -p -1)
                    int copyCount=elements.length-p-1;
                    System.arraycopy(elements,p,elements,p +1,copyCount);
                }
            }
            elements[p]=msg;
            advanceTail(1);
        }

    }

    public boolean addAllLast(Object[] arr) {
        if (arr==null||arr.length==0) return false;
        ensureSpace(arr.length);
        // The new elements may wrap past the array end, so the copy is split at the end of the
        // array.
        int copyCount=Math.min(arr.length, elements.length -tail);
        System.arraycopy(arr,0,elements,tail,copyCount);
        if (arr.length>copyCount) {
            System.arraycopy(arr,copyCount,elements,0,arr.length-copyCount);
        }
        advanceTail(arr.length);
        return true;
    }

    public boolean addAll(Collection entries) {
        Assert.notNull(entries);
        return addAllLast(entries.keys());
    }

    public boolean addAllList(IndexedCollection entries)
    {
        if (entries==null||entries.isEmpty()) return false;
        ensureSpace(entries.size());
        for (int i=0, j=entries.size();i<j;i++)
        {
            elements[tail]=entries.getAt(i);
             advanceTail(1);
        }
        return true;
    }

    public boolean addIfAbsent(Object arg) {
        if (containsKey(arg)) return false;
        addLast(arg);
        return true;
    }

    public void transferFrom(CircularArrayList cal) {
        // Space is reserved once up front so the loop does not resize repeatedly.
        ensureSpace(cal.size());
        while (cal.size()>0) addLast(cal.removeFirst());
    }

    /** @return the top-most (first) item in the array.
     * @exception NoSuchElementException if the list is empty. */
    public Object removeFirst() {
        if (count ==0) {
            throw new NoSuchElementException();
        }
        Object res = elements[head];
        elements[head]=null;
        advanceHead(1);
        return res;
    }

    public int discardFirst(int items) {
        int c=Math.min(count,items);
        for (int i=0;i<c;i++) {
            elements[head]=null;
            advanceHead(1);
        }
        return c;
    }

    /** @return the bottom-most (last) item in the array. */
    public Object removeLast() {
        if (count ==0) {
            throw new NoSuchElementException();
        }
        int idx= retreatTail(1);
        Object res = elements[idx];
        elements[idx]=null;
        return res;
    }

    public Object remove(int index) {
        if (index<0||index>= count) {
            throw new IndexOutOfBoundsException(index+" of "+ count);
        }
        if (index== count) {
            return removeLast();
        } else if (index==0) {
            return removeFirst();
        }
        // get object
        int p=toPhysical(index);
        Object res = elements[p];
        // Remember to remove object from this list
        elements[p]=null;
        // figure out wether we grab next or previous items....
        if (index< count /2) {
            //  previous items move right...
            if (head <p) {
                System.arraycopy(elements,head,elements,head +1,index);
            } else {
                // Move p-1 down with 1
                System.arraycopy(elements,0,elements,1,p);
                elements[0]=elements[elements.length-1];
                // Then copy rest of the array
                if (head !=elements.length-1) {
                    System.arraycopy(elements,head,elements,head +1,elements.length-head-1);
                }
            }
            elements[head]=null;
            advanceHead(1);
        } else {
            // Move items after 'p' left.
            int before=count-index;
            if (tail -before>=0) {
                System.arraycopy(elements,tail -before+1,elements,tail -before, before-1);
            } else {
                System.arraycopy(elements,p+1,elements,p,elements.length-p-1);
                //move highest item down
                if (tail !=0) {
                    elements[elements.length-1]=elements[0];
                    System.arraycopy(elements,1,elements,0,tail -1);
                }
            }
            int idx= retreatTail(1);
            elements[idx]=null;
        }
        return res;
    }

    /** @return the top-most (first) item in the array, without removing it */
    public Object getFirstKey() {
        if (count ==0) {
            throw new NoSuchElementException();
        }
        return elements[head];
    }

    public Object getLast() {
        if (count ==0) {
            throw new NoSuchElementException();
        }
        return elements[toPhysical(count -1)];
    }

    public int indexOfFrom(int startIdx, Object arg) {
        if (count ==0) return -1;
        if (startIdx>= count) return -1;
        // convert starIdx to physical index...
        int p=toPhysical(startIdx);
        // got real index in p
        // loop contents
        int p_max;
        // Searches from p to the tail, or to the array end if the live range wraps; in that case
        // the scan continues at slot 0 up to tail.
        if (p<this.tail) p_max= tail;
        else p_max=elements.length;
        if (arg==null) {
            for (int i=p;i<p_max;i++) {
                if (elements[i]==null) {
                    return toLogical(i);
                }
            }
            // did not find in first half
            if (p>=this.tail) {
                // loop from 0 to tail -1
                for (int i=0;i< tail;i++) {
                    if (elements[i]==null) {
                        return toLogical(i);
                    }
                }
                return -1;
            } else {
                return -1;
            }
        } else {
            for (int i=p;i<p_max;i++) {
                if (arg.equals(elements[i])) {
                    return toLogical(i);
                }
            }
            // did not find in first half
            if (p>=this.tail) {
                // loop from 0 to tail -1
                for (int i=0;i< tail;i++) {
                    if (arg.equals(elements[i])) {
                        return toLogical(i);
                    }
                }

            }
            return -1;
        }
    }

    public int indexOf(Object arg) {
        return indexOfFrom(0,arg);
    }

    public boolean containsKey(Object arg) {
        return indexOfFrom(0,arg)>=0;
    }

    public boolean remove(Object arg) { return removeElement(arg); }

    public boolean removeElement(Object arg) {
        int p=indexOfFrom(0,arg);
        if (p>=0) {
            remove(p);
            return true;
        }
        return false;
    }

    /** return the contents of the <index>'th Object in this array. Note. This is <b>not</b> synchronized... */
    public Object get(int index) {
         if (index<0||index>= count)
        {
            throw new IndexOutOfBoundsException(index+" of "+ count+" ("+head+")");
        }
        int p=toPhysical(index);
        return elements[p];
    }

    public Object getAt(int index) { return get(index); }

    public Object getFirst() { return getFirstKey(); }

    public void reset() { clear(); }

    protected Object getUnchecked(int index) {
        int p=toPhysical(index);
        return elements[p];
    }

    /**
     *  Append the contents of this Colletion to the array <code>res</code>, starting with index <code>offset</code> up until
     *  count elements are copied.
     *
     */
    public int copyTo(final Object[] res, int offset) {
        if (res==null) {
            Assert.isTrue(false, "toArray called with nullpointer");
        }
        // Copies in logical order from head, wrapping at the array end; res must have room for
        // count elements from offset.
        int c=Math.min(this.count,elements.length- head);
        System.arraycopy(elements,head,res,offset,c);
        if (c!=count) {
            System.arraycopy(elements,0,res,offset+c,count -c);
        }
        return count;
    }

    /**
     * Fill <code>keys</code> with all elements of this list.
     * @param keys array that this method can add elements to
     * @return number of elements written to the array.
     */
    public int keys(Object[] keys) {
        return copyTo(keys,0);
    }

    public Object[] keys() {
        Object[] arr= new Object[count];
        copyTo(arr,0);
        return arr;
    }

    /** Clear the contents of this Collection. All objects contained inside the CircularArrayList are set to null. */
    public void clear() {
        if (count ==0) return;
        // Get rid of old pointers
        // Only needed for the GC
        int i=this.head +count;
        int ptr2=this.head;
        int ptr1_max=Math.min(elements.length,i);

        if (elements.length<i) {
            for (int j=0;j< tail;j++) {
                elements[j]=null;
            }
        }
        for (int j=ptr2;j<ptr1_max;j++) {
            elements[j]=null;
        }
        tail =this.head=count=0;
        modCount++;
    }

    /** Swaps the elements at the logical indices <code>idx1</code> and <code>idx2</code>. */
    public void onRange(int idx1, int idx2) {
        // Both indices are logical and are not range checked.
        int p1=toPhysical(idx1);
        int p2=toPhysical(idx2);
        Object tmp= elements[p1];
        elements[p1]= elements[p2];
        elements[p2]=tmp;
   }

    public void reverse() {
        ArrayUtil.shuffleRange(elements, head, count);
    }

    public ElementIterator circularIterator() {
        // An empty list shares one empty cursor instead of making a new iterator.
        return (isEmpty())? Cursor.EMPTY : new ArrayListIterator(this,0);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CircularArrayList)) return false;
        CircularArrayList other=(CircularArrayList)obj;
        // Equal when both lists hold equal elements in the same logical order, whatever their
        // physical layout in the array.
        if (count !=other.size()) return false;
        for (int i=0;i< count;i++) {
            Object me=get(i);
            Object tis=other.get(i);
            if (me==null) {
                if (tis!=null) return false;
            } else {
                if (!me.equals(tis)) return false;
            }
        }
        return true;
    }

    public IIterator iterator() {
        return circularIterator();
    }

    public ElementIterator elementIterator() { return circularIterator(); }

    public IIterator elements() { return circularIterator(); }

    public IIterator rawIterator() { return circularIterator(); }

    static int getModCount(CircularArrayList collection) {
        return collection.modCount;
    }

    static int getSize(CircularArrayList collection) {
        return collection.count;
    }

}
