/*
 * Runnable that calls refresh() on its target component each time it runs.
 */
package prirono.syncexec2;

public class RefreshRunnable implements Runnable {
	final ShutdownableComponent target;
	
	RefreshRunnable(ShutdownableComponent target) {
		this.target = target;
	}

	public void run(){
		target.refresh();
	}
}
