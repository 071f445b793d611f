package prirono;

import prirono.syncexec2.Action;

/**
 * Asks a log to write out what it has queued to its sinks.
 */
public final class FlushAction implements Action {

	private final LogOwner owner;

	public FlushAction(LogOwner owner) {
		this.owner = owner;
	}

	public void perform() {
		owner.signal();
	}
}
