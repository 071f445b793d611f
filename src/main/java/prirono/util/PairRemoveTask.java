package prirono.util;

import prirono.collections.util.MultiMap;

/** 
 * A class which can be scheduled to remove an element under a key from a collection.
 */
public class PairRemoveTask implements Runnable {
    /** The collection. */
    private final MultiMap collection;
    private final Object key;
    private final Object element;

    /**
     * Holds a key and an element so their removal from the multimap can run later as a task.
     */
    PairRemoveTask(MultiMap collection, Object key, Object element) {
	this.collection = collection;
	this.key = key;
	this.element = element;
    }

    public void run() {
	// Removes only this element under key, not every element stored under it.
	collection.remove(key, element);
    }

    public String toString() {
	return "arRemove in " + collection + " with " + key + " and " + element;
    }
}
