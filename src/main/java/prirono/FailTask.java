package prirono;

import prirono.syncexec2.CompletionResult;

/**
 * Fails a connecting socket with an outcome when run.
 */
public final class FailTask implements Runnable {

	final ConnectingSocket owner;

	private final CompletionResult outcome;

	FailTask(ConnectingSocket owner, CompletionResult outcome) {
		this.owner = owner;
		this.outcome = outcome;
	}

	public void run() {
		owner.failWithResult(outcome);
	}
}
