/*
 * Runnable that passes the ProxyExaminer result for the ConnectStarter's owner back into
 * ProxyExaminer.handleResult for that same owner.
 */
package prirono;

public class DispatchTask4 implements Runnable {
	final ConnectStarter owner;

	DispatchTask4(ConnectStarter holder) {
		this.owner = holder;
	}

	public void run() {
		ProxyExaminer.handleResult(ConnectStarter.getOwner(this.owner), ProxyExaminer.getResult(ConnectStarter.getOwner(this.owner)));
	}
}
