package prirono;

import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;

/**
 * Sends the counter records a counter handler has collected on to its receiver.
 */
public final class FlushQueueTask implements Runnable {

	final CounterHandler owner;

	FlushQueueTask(CounterHandler owner) {
		this.owner = owner;
	}

	public void run() {
		Collection drained = owner.drainCollected();
		for (IIterator it = drained.iterator(); it.hasNext();) {
			owner.dispatch((CounterRecord) it.next());
		}
	}
}
