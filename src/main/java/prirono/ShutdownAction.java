/*
 * Runnable that calls ListenDelegator.start on its owner when run.
 */
package prirono;

public class ShutdownAction implements Runnable {
	final ListenDelegator owner;
    ShutdownAction(ListenDelegator owner) {this.owner = owner;}

    @Override
    public void run() {
	ListenDelegator.start(owner);
    }

}
