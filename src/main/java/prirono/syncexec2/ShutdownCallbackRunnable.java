/*
 * Shutdown hook that, when run, passes its DisposableRunnable to the owner operation's
 * addRunnable.
 */
package prirono.syncexec2;

public class ShutdownCallbackRunnable implements Runnable {
	
	ShutdownCallbackRunnable(ComponentOperation main,
			DisposableRunnable uRunnable) {
		this.owner = main;
		action = uRunnable;
	}
	
	final ComponentOperation owner;
	private final DisposableRunnable action;
	
	public void run(){
		owner.addRunnable( action);
	}


  }
