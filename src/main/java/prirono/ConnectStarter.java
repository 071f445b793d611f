package prirono;

public class ConnectStarter implements Runnable {
	final ProxyExaminer owner;

	ConnectStarter(ProxyExaminer p) {
		owner = p;
	}

	/**
	 * A failed examiner ends here with no session. The listener is added before start(), so events
	 * raised by start are not missed.
	 */
	public void run() {
		if (!ProxyExaminer.getExaminer(owner).succeeded()) {
			ProxyExaminer.handleFailure(owner, ProxyExaminer.getExaminer(owner));
			return;
		}
		ProxyExaminer.setResult(owner, new SessionController(owner.getContext(), ProxyExaminer.getTarget(owner),
				ProxyExaminer.getOptions(owner), ProxyExaminer.getExaminer(owner).getValue()));
		ProxyExaminer.checkMd(owner, ProxyExaminer.getResult(owner));
		ProxyExaminer.getResult(owner).addListener(new DispatchTask4(this));
		ProxyExaminer.getResult(owner).start();
	}

	static ProxyExaminer getOwner(ConnectStarter starter) {
		return starter.owner;
	}
}
