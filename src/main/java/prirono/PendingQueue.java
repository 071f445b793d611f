package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.util.ContextException;
import prirono.util.DataBlock;
import prirono.util.OctoBuffer;

/**
 * FIFO of received data, handed later to socket listeners. Each entry is either a single header
 * buffer, or a null marker followed by the DataBlock it stands for, so add and drainOne must keep
 * that pairing. drain pulls sinks from a Provider and delivers until the queue empties or no sink
 * is available.
 */
public final class PendingQueue {
	private final CircularArrayList items = new CircularArrayList();
	private boolean draining;

	public boolean isEmpty() {
		return items.isEmpty();
	}

	public int size() {
		return items.size();
	}

	public void clear() {
		items.clear();
	}

	public boolean add(DataBlock data, boolean shared, OctoBuffer start) {
		// For unshared data the header is read from the block itself. A non-null header is queued
		// alone; otherwise the null marker and the block go in together.
		if (!shared)
			start = data.readHeader(20);
		if (start != null)
			items.add(start);
		else {
			items.add(null);
			items.add(data);
		}
		return shared;
	}

	public boolean drainOne(SocketListener2 dest) throws ContextException {
		if (isEmpty())
			return false;
		OctoBuffer data = (OctoBuffer) items.removeFirst();
		if (data != null)
			dest.onPacket(data, true, data);
		else {
			DataBlock db = (DataBlock) items.removeFirst();
			dest.onPacket(db, true, null);
		}
		return true;
	}

	public void transferTo(PendingQueue implications) {

		implications.items.transferFrom(items);
		items.clear();
	}

	public void appendTo(PendingQueue events) {
		events.items.addAllList(items);
		items.clear();
	}

	/** Delivers queued items to the sinks supplied by dest until empty. */
	public boolean drain(Provider dest) throws ContextException {

		// A re-entrant call made during a drain delivers nothing and only reports whether the
		// queue is empty.
		if (draining)
			return isEmpty();
		try {
			draining = true;
			while (true) {

				if (isEmpty()) {

					return true;
				}
				SocketListener2 sink = dest.getValue();
				// No sink is available: stop with items still queued and report false.
				if (sink == null)
					return false;

				drainOne(sink);
			}
		} finally {
			draining = false;
		}
	}
}
