package prirono.util;

import prirono.collections.util.ObjectArray;

/** 
 * A class which can be scheduled to remove an element from a list.
 */
public class ArrayRemoveTask implements Runnable {
    /** The list. */
    private final ObjectArray as;
    /**
     * The element passed to remove when this task runs.
     */
    private final Object element;

    /**
     * Holds a list and an element so the removal can run later as a task.
     */
    ArrayRemoveTask(ObjectArray as, Object element) {
	this.as = as;
	this.element = element;
    }

    public void run() {
	as.remove(element);
    }

    public String toString() {
	return "arRemove in " + as + " with " + element;
    }
}
