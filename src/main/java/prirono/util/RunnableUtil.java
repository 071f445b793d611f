/*
 * Runs every Runnable held in a list, either by index or through an iterator.
 */
package prirono.util;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;

public final class RunnableUtil
{
	/** Run all Runnables in the list **/	
    public static void runAllIndexed(CircularArrayList list) {
		// The size is read once, so runnables added during the loop are not run.
		final int size = list.size();		
		for (int i=0; i<size; i++)		
			((Runnable) list.get(i)).run();	    
	}			
	
	public static void runAllIterated(Collection list) {
		IIterator i = list.iterator();
		while (i.hasNext())
			((Runnable) i.next()).run();
	}				    	
}
