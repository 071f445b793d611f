/*
 * Runnable that calls DependentOperation.startNext on its owner each time it runs.
 */
package prirono.syncexec2;

public class DeferredRunnable implements Runnable {
	final DependentOperation owner;
	
	DeferredRunnable(DependentOperation owner) {
		this.owner = owner;
	}

	public void run(){
		DependentOperation.startNext( owner);
	}
}
