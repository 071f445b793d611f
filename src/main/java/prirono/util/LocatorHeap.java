package prirono.util;

import prirono.collections.util.Collection;
import prirono.collections.util.Comparator;
import prirono.collections.util.Cursor;
import prirono.collections.util.IIterator;

/**
 * 
 * Heap implementation operating on {@link HeapLocator}s.
 */
public final class LocatorHeap implements Collection {
    /**
     * Slot 0 stays empty; the root is at index 1, the children of i are at 2i and 2i+1, and its
     * parent is at i/2.
     */
    private final Comparator comparator;
    private int size = 0;

    /**
     * Locators[1] through Locators[size] contain the locators of this heap.
     */
    private HeapLocator locators[];

    /**
     * The Heap:
     * 
     *    a[1]
     *   /   \
     * a[2]  a[3] 
     *  / \  /  \
     * 4  5 6  7
     * ...
     * 
     */

    /**
     * Create an empty sorted locator heap with an initial size of 16.
     */

    public LocatorHeap(Comparator comparator) {
	this.comparator = comparator;
	this.locators = new HeapLocator[16];
    } // constructor LocatorHeap

    /**
     * Inserts the key pair (key, value) into this heap.
     * The expected performance is O(1), the worst case
     * performance is O(ln n).
     */
    public HeapLocator insert(final Object key, final Object value) {
	size++;
	// Grows when size reaches the array length, because slot 0 is unused and the highest slot is
	// size.
	if (size == locators.length) {
	    grow();
	}
	final HeapLocator2 locator = new HeapLocator2(key, value, size);

	locators[size] = locator;
	locator.setHeap(this);

	siftUp(size);
	return locator;
    }

    public HeapLocator insertLocator(final HeapLocator locator) {
	// A locator can sit in only one heap at a time; a locator already in a heap is rejected.
	if (locator.belongsTo(null)) {
	    locator.setHeap(this);
	} else {
	    throw new RuntimeException("Locator already belongs to a heap: " + locator);
	}
	size++;
	if (size == locators.length) {
	    grow();
	}
	locator.setIndex(size);
	locators[size] = locator;

	siftUp(size);
	return locator;
    }

    public void removeLocator(final HeapLocator locator) {
	final int index = indexOfLocator(locator);

	// The last locator fills the hole and is then moved up or down, since it may sort either way
	// against its new neighbours.
	locators[index] = locators[this.size];
	locators[index].setIndex(index);

	// Needed for GC:
	locators[this.size] = null;
	// Clears the locator's heap so it can be inserted again later.
	locator.setHeap(null);
	this.size--;
	// Removing the last slot leaves no hole and so needs no repair.
	if (index <= size) {
	    restoreHeap(index);
	}
    }

    /**
     * Removes the root node of the heap.
     * Ie. extracts the head ...
     */
    public HeapLocator extractMin() {
	if (size == 0) {
	    return null;
	}
	final HeapLocator min = this.locators[1];
	removeLocator(this.locators[1]);
	return min;
    }

    public HeapLocator getMinLocator() {
	if (size == 0) {
	    return null;
	}
	return this.locators[1];
    }

    /**
     * Throws on an empty heap, unlike getMinKey, which returns null.
     */
    public Object getFirstKey() {
	return getMinLocator().getKey();
    }

    public Object getMinKey() {
	return (size > 0) ? this.locators[1].getKey() : null;
    }

    /**
     * @return the size of the heap
     */
    public int size() {
	return size;
    } // method size

    /**
     * @return true if heap size is zero
     */
    public boolean isEmpty() {
	return size == 0 ? true : false;
    } // method isEmpty

    // INTERNAL METHODS

    /**
     * @param index
     * @returns true if index is the root, i.e. 1.
     */
    private final boolean isRoot(final int index) {
	if (index == 1) {
	    return true;
	}
	return false;
    } // method isRoot

    private final int parentIndex(final int index) {
	return index >>> 1;
    } // method parent

    private final int leftChildIndex(final int index) {
	return index << 1;
    } // method leftChild

    private final void swap(final int i, final int j) {
	final HeapLocator tmp = locators[i];

	locators[i] = locators[j];
	locators[j] = tmp;
	this.locators[i].setIndex(i);
	this.locators[j].setIndex(j);
    } // method swap

    /**
     * Call after a key changes; the locator moves up or down to its right place.
     */
    public void bubbleUp(final HeapLocator node) {
	final int index = indexOfLocator(node);

	restoreHeap(index);
    }

    private void restoreHeap(final int index) {
	if (!isRoot(index) && comparator.compare(this.locators[index].getKey(), this.locators[parentIndex(index)].getKey()) < 0) {
	    swap(index, parentIndex(index));
	    siftUp(parentIndex(index));
	} else {
	    siftDown(index);
	}
    } // method restoreHeap

    private void siftUp(int index) {
	while (!isRoot(index) && comparator.compare(this.locators[index].getKey(), this.locators[parentIndex(index)].getKey()) < 0) {
	    swap(index, parentIndex(index));
	    index = parentIndex(index);
	}
    } // method siftUp

    private void siftDown(int index) {
	int left;

	while ((left = leftChildIndex(index)) <= this.size) {
	    // Picks the right child when it exists and sorts before the left.
	    if (((left < this.size) && (comparator.compare(this.locators[left].getKey(), this.locators[left + 1].getKey()) > 0))) {
		left++;
	    }
	    if (comparator.compare(this.locators[index].getKey(), this.locators[left].getKey()) <= 0) {
		break;
	    }
	    swap(index, left);
	    index = left;
	}
    } // method siftDown

    /**
     * Checks the locator belongs here and that its stored index still points at it; otherwise the
     * heap is inconsistent.
     */
    private int indexOfLocator(final HeapLocator locator) {
	final int index = locator.getIndex();

	final boolean okay = locator.belongsTo(this);

	if (!okay) {
	    throw new RuntimeException("The locator " + locator + " is not from this locator heap " + this);
	}
	if (index <= this.size) {
	    if (this.locators[index] == locator) {
		return index;
	    } else {
		throw new RuntimeException("Inconsitency in locatorheap at index " + index + ".\nIs       " + this.locators[index] + "\nExpected " + locator);
	    }
	}
	throw new RuntimeException("Inconsitency in locatorheap at index " + index + ". Size: " + size());
    }

    public void grow() {
	int newCapacity;

	// Doubles from 16 to the first power of two above size, e.g. size 16 gives 32.
	for (newCapacity = 16; newCapacity <= this.size; newCapacity = newCapacity + newCapacity) {
	    ;
	}
	// When called from insert, size already counts the new slot, which is not yet filled, so one
	// less entry is copied.
	final int thisFix = this.locators.length == this.size ? 1 : 0;
	final HeapLocator[] fromArray = locators;
	final HeapLocator[] toArray = new HeapLocator[newCapacity];
	System.arraycopy(fromArray, 0 + 1, toArray, 0 + 1, this.size - thisFix);

	locators = toArray;
    }

    /** {@inheritDoc} */
    public boolean containsKey(final Object key) {
	// Only locators can match; other keys always give false.
	if (!(key instanceof HeapLocator)) {
	    return false;
	}
	for (int i = 1; i <= this.size; i++) {
	    final HeapLocator e = locators[i];
	    if (key == e || key.equals(e)) {
		return true;
	    }
	}
	return false;
    }

    /** {@inheritDoc} */
    public Object[] keys() {
	final Object to[] = new Object[this.size];
	this.copyLocators(to, 0);
	return to;
    }

    /** {@inheritDoc} */
    public int keys(final Object to[]) {
	return this.copyLocators(to, 0);
    }

    /** 
     * Copies the locators to a given array. 
     * @param to The destination array
     * @param offset the initial index of where to put the values.
     * @return the number of added values
     */
    public int copyLocators(final Object[] to, final int offset) {
	// Copies from slot 1, so the result is in heap order, not sorted.
	System.arraycopy(this.locators, 1, to, offset, this.size);
	return this.size;
    }

    /** {@inheritDoc} */
    public Cursor createIterator() {
	if (isEmpty()) {
	    return Cursor.EMPTY;
	} else {
	    return new ArrayIterator(this);
	}
    }

    /**
     * @return an iterator of this heaps elements
     */
    public IIterator iterator() {
	return createIterator();
    }

    // STATIC ACCESSOR METHODS

    // Gets the size of this heap
    static int sizeOf(final LocatorHeap heap) {
	return heap.size;
    }

    // Gets the locators of this heap
    static HeapLocator[] locatorsOf(final LocatorHeap heap) {
	return heap.locators;
    }
}
