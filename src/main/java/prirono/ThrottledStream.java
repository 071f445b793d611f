package prirono;

import prirono.syncexec2.ShutdownableComponent;
import prirono.util.OctoBuffer;

/**
 * Limits reads from a parent's channel to the parent's remaining content count, which it shares
 * with the parent and decrements. Reads and listener registration stop once the count reaches zero
 * or the inner stream ends; at that point the inner stream is dropped.
 */
public final class ThrottledStream extends ShutdownableComponent implements ByteStream {
	private final DispatchedHttp parent;
	ByteStream inner;
	boolean paused;

	ThrottledStream(DispatchedHttp parent) {
		super(parent.component);
		this.parent = parent;
		inner = parent.channel;
		attachWaitingChild(inner);
	}

	public int readInto(OctoBuffer into) {
		return read(into, 64000);
	}

	public void addListener(Cancellable listener) {
		if (isActive() && parent.contentLimit != 0) {
			// paused records that a listener sits on the inner stream; removeListener clears it.
			paused = true;
			inner.addListener(listener);
		}
	}

	public void removeListener(Cancellable listener) {
		if (isActive() && parent.contentLimit != 0) {
			paused = false;
			inner.removeListener(listener);
		}
	}

	public boolean isPaused() {
		return paused;
	}

	public boolean hasReadHandler() {
		return isPaused();
	}

	public void addReadListener(Cancellable listener) {
		addListener(listener);
	}

	public void removeReadListener(Cancellable listener) {
		removeListener(listener);
	}

	public void unsetReadable(Cancellable listener) {
		removeListener(listener);
	}

	public int readBufferLimited(OctoBuffer b, int len) {
		return read(b, len);
	}

	public int read(OctoBuffer b, int len) {
		if (inner == null || isFinished() || parent.contentLimit == 0)
			return -1;
		// With a limit of 100 and len 64000, at most 100 bytes are requested; reading all 100
		// brings the limit to 0 and ends the stream.
		if (len > parent.contentLimit)
			len = (int) parent.contentLimit;
		int done = inner.read(b, len);
		if (done < 0)
			stopLimit();
		else {
			parent.contentLimit -= done;
			if (parent.contentLimit == 0)
				stopLimit();
		}
		return done;
	}

	private void stopLimit() {
		parent.contentLimit = 0;
		// A listener registered through addListener is still on the inner stream, so it is removed
		// before the reference is dropped.
		if (paused)
			inner.removeListener(null);
		inner = null;
	}
}
