package prirono.util;

import prirono.collections.util.Comparator;

/**
 * A binary min-heap in an array from index 0, where the children of i are at 2i+1 and 2i+2 and the
 * smallest by the comparator sits at the root.
 */
public final class ObjectHeap {
    /**
     * Dynamic array to hold the heap elements.
     */
    protected Object[] elements;

    /**
     * Number of elements in the heap.
     */
    protected int size = 0;

    /**
     * Comparator to compare elements.
     */
    protected final Comparator comparator;

    // Constructor

    /**
     * Create an empty heap.
     * <p>
     * 
     * The elements in the heap will be compared using the given Comparator. 
     * 
     * @param comparator A comparison method between pairs of elements.
     * @param capacity The initial capacity of the heap.
     */
    public ObjectHeap(final Comparator comparator, int capacity) {

	// Bound for capacity.
	if (capacity <= 0) {
	    capacity = 1;
	}

	this.elements = new Object[capacity];
	this.comparator = comparator;
    }

    // Manipulators

    /**
     * Returns a copy of the elements of this heap.
     */
    public Object[] toArray() {
	final Object[] to = new Object[size];
	System.arraycopy(elements, 0, to, 0, size);
	return to;
    }

    // INTERNAL

    /**
     * Returns the array index of the given heap node's parent.
     * 
     * @param index The array index of the given heap node.
     * 
     * @return The array index of this node's parent.
     */
    protected final int parentIndex(final int index) {
	return (index - 1) / 2;
    }

    /**
     * Returns the array index of the given heap node's left child.
     * 
     * @param index The array index of the given heap node.
     * 
     * @return The array index of this node's left child.
     */
    protected final int leftChildIndex(final int index) {
	return (2 * index) + 1;
    }

    /**
     * Returns the array index of the given heap node's right child.
     * 
     * @param index The array index of the given heap node.
     * 
     * @return The array index of this node's right child.
     */
    protected final int rightChildIndex(final int index) {
	return 2 * (index + 1);
    }

    // Manipulators

    /**
     * Adds an element.
     * Time complexity: O(log n)
     * 
     * @param value The element to be added.
     */
    public void add(final Object value) {
	int child;
	int i;

	ensureCapacity(1);
	child = size++;
	// Moves parents down until value no longer sorts before its parent, then writes value once
	// into the hole.
	while (child > 0) {
	    i = parentIndex(child);
	    if (comparator.compare(value, elements[i]) < 0) {
		elements[child] = elements[i];
		child = i;
	    } else {
		break;
	    }
	}
	elements[child] = value;
    }

    private void ensureCapacity(final int plus) {
	final int minimumSize = size + plus;
	if (minimumSize > elements.length) {
	    // Grows by 1.5 plus one, e.g. 1 to 2 and 10 to 16, so even small heaps make progress.
	    final Object[] newElements = new Object[Math.max(minimumSize, (elements.length * 3 / 2) + 1)];
	    System.arraycopy(elements, 0, newElements, 0, elements.length);
	    elements = newElements;
	}
    }

    /**
     * Removes the top element from this heap.
     * Time complexity: O(log n)
     * 
     * @return The removed element, or null if the heap was already empty.
     */
    public Object poll() {
	final Object removed; // element to be removed from this heap
	if (size < 1) {
	    return null;
	}
	// Move the last element to the root and sift it down
	removed = elements[0];
	size--;
	// The last element fills the root hole and is sifted down within the smaller size.
	siftDown(0, elements[size]);

	// Delete the last element in the array.
	elements[size] = null;

	return removed;
    }

    /**
     * Internal method to sift down a node.
     * 
     * @param index The index of the node.
     */
    private void siftDown(int index, final Object value) {
	final int half = size;
	while (true) {
	    final int child = leftChildIndex(index);
	    if (child >= half) {
		break;
	    }
	    final int right = rightChildIndex(index);
	    // When the right child is missing or not smaller, the left child is chosen.
	    final int smallest = ((right >= size) || comparator.compare(elements[child], elements[right]) < 0) ? child : right;
	    if (comparator.compare(value, elements[smallest]) > 0) {
		elements[index] = elements[smallest];
		index = smallest;
	    } else {
		break;
	    }
	}
	elements[index] = value;
    }

    /**
     * Returns the top element of this heap, without removing it.
     * Time complexity: O(1)
     * 
     * @return The element at the top of this heap.
     */
    public Object peek() {
	if (size > 0) {
	    return elements[0];
	}
	return null;
    }

    // Accessors

    /**
     * Return the current size of this heap.
     * 
     * @return The number of items currently in this heap.
     */
    public int size() {
	return size;
    }

    /**
     * Return the checking if this heap is empty.
     * 
     * @return Whether or not this heap is empty.
     */
    public boolean isEmpty() {
	return (size == 0) ? true : false;
    }
}
