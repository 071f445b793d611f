/*
 * Runs once the owner's examiner has finished. If the examiner failed, the failure is handed to
 * the owner. Otherwise a SessionController is built from the owner's context, target and options
 * and the server the examiner selected, stored as the owner's result and checked. A DispatchTask4
 * is registered on it before it is started.
 */
package prirono;

public class ConnectStarter implements Runnable {
	final ProxyExaminer owner;

	ConnectStarter(ProxyExaminer p) {
		owner = p;
	}

	public void run() {
		if (!ProxyExaminer.getExaminer(owner).isSuccessful()) {
			ProxyExaminer.handleFailure(owner, ProxyExaminer.getExaminer(owner));
			return;
		}
		ProxyExaminer.setResult(owner, new SessionController(owner.getContext(), ProxyExaminer.getTarget(owner),
				ProxyExaminer.getOptions(owner), ProxyExaminer.getExaminer(owner).getSelectedServer()));
		ProxyExaminer.checkMd(owner, ProxyExaminer.getResult(owner));
		ProxyExaminer.getResult(owner).registerRunnable(new DispatchTask4(this));
		ProxyExaminer.getResult(owner).start();
	}

	static ProxyExaminer getOwner(ConnectStarter starter) {
		return starter.owner;
	}
}
