package prirono;

import prirono.syncexec2.ShutdownableComponent;
import prirono.util.OctoBuffer;

public final class ThrottledStream extends ShutdownableComponent implements ByteStream {
	private final DispatchedHttp parent;
	ByteStream inner;
	boolean paused;

	ThrottledStream(DispatchedHttp parent) {
		super(parent.component);
		this.parent = parent;
		inner = parent.source;
		attachWaitingChild(inner);
	}

	public int readInto(OctoBuffer into) {
		return read(into, 64000);
	}

	public void addListener(Cancellable listener) {
		// Listeners are forwarded only while budget remains; after the budget runs out the stream
		// reports end instead.
		if (isActive() && parent.budget != 0) {
			paused = true;
			inner.addListener(listener);
		}
	}

	public void removeListener(Cancellable listener) {
		if (isActive() && parent.budget != 0) {
			paused = false;
			inner.removeListener(listener);
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public int read(OctoBuffer b, int len) {
		if (inner == null || isFinished() || parent.budget == 0)
			return -1;
		// Each read is capped at the remaining budget, so the total bytes read never exceed the
		// budget.
		if (len > parent.budget)
			len = (int) parent.budget;
		int done = inner.read(b, len);
		if (done < 0)
			stopLimit();
		else {
			parent.budget -= done;
			if (parent.budget == 0)
				stopLimit();
		}
		return done;
	}

	/**
	 * Zeroes the budget, removes any pending listener and drops inner, so every later read returns
	 * -1.
	 */
	private void stopLimit() {
		parent.budget = 0;
		if (paused)
			inner.removeListener((Cancellable) null);
		inner = null;
	}
}
