package prirono;

import prirono.syncexec2.Signal;

/**
 * Mirrors the read and write interest of an SslStreamChannel onto its inner channel.
 */
final public class SocketStateTracker extends BaseChannel {
	
	public SocketStateTracker(SslStreamChannel owner) {
		super(owner.component);
		this.owner = owner;
	}
	
	static void runUpdateSelection(SocketStateTracker tracker) {
		tracker.updateSelection();
	}
	
	static SslStreamChannel ownerOf(SocketStateTracker tracker) {
		return tracker.owner;
	}
	
	@Override
	final protected void onStateChanged(int prev_bits) {
		refreshFlags();
		getComponent().addImmediate(updateTask);
	}
	
	void refreshFlags() {
		// Writing is possible once the handshake state is 0 or the owner reports it has finished.
		boolean can_write = owner.engine.getHandshakeState() == 0 || SslStreamChannel.isFinished(owner);
		// bit 8 is set while writing is possible
		if (can_write) {
			setFlags(getFlags() | 8);
		} else {
			setFlags(getFlags() & ~8);
		}
		boolean can_read = SslStreamChannel.getPending(owner).hasSpace() &&
						   !owner.engine.isReadStalled() &&
						   !owner.engine.isReadPaused() &&
						   !SslStreamChannel.isInboundDone(owner);
		// bit 4 is set while reading is not possible
		if (!can_read) {
			setFlags(getFlags() | 4);
		} else {
			setFlags(getFlags() & ~4);
		}
		// update interests of raw channel
		boolean w_write_on = isWriteInterested();
		// The inner write listener is wanted while writes are requested or writing is blocked.
		// Toggling only on a difference keeps register and unregister calls paired.
		if (writeRegistered != ((w_write_on || !can_write))) {
			writeRegistered = !writeRegistered;
			if (writeRegistered) {
				SslStreamChannel.getInner(owner).addListener(writeListener);
			} else {
				SslStreamChannel.getInner(owner).removeListener(writeListener);
			}
		}
		boolean w_read_on = isReadInterested();
		// The inner read listener is wanted only while reads are requested and reading is
		// possible.
		if (readRegistered != ((w_read_on && can_read))) {
			readRegistered = !readRegistered;
			if (readRegistered) {
				SslStreamChannel.getInner(owner).addReadListener(readListener);
			} else {
				SslStreamChannel.getInner(owner).removeReadListener(readListener);
			}
		}
		// update interests of SocketSystem
		updateSelection();
	}
	
	private void updateSelection() {
		// The handler is active only while read interest exists and the inner read listener is not
		// registered.
		if (isReadInterested() && !readRegistered) {
			SslStreamChannel.getHandler(owner).activate();
		} else {
			SslStreamChannel.getHandler(owner).deactivate();
		}
	}
	
	public void applyFlags(Signal set_flags) {
		// intentionally empty
	}
	
	boolean writeRegistered;
	boolean readRegistered;
	
	private final Runnable updateTask = new DispatchTask5(this);
	private final StreamLink writeListener = new WriteListener(this);
	private final Cancellable readListener = new ReadListener(this);
	final SslStreamChannel owner;

	/**
	 * Registered with the inner channel while writes are wanted: when the inner channel takes
	 * data, the tracker is ready to write and tells its writer.
	 */
	static final class WriteListener implements StreamLink {
		private final SocketStateTracker tracker;

		WriteListener(SocketStateTracker tracker) {
			this.tracker = tracker;
		}

		public void release() {
			tracker.signal(WRITE);
			tracker.process();
		}
	}

	/**
	 * Registered with the inner channel while reads are wanted: when the inner channel has data,
	 * the tracker is ready to read and tells its reader.
	 */
	static final class ReadListener implements Cancellable {
		private final SocketStateTracker tracker;

		ReadListener(SocketStateTracker tracker) {
			this.tracker = tracker;
		}

		public void cancel() {
			tracker.signal(READ);
			tracker.process();
		}
	}
}
