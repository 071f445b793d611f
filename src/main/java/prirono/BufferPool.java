package prirono;

import java.util.WeakHashMap;

import prirono.collections.util.CircularArrayList;
import prirono.syncexec2.SyncTSComponent;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * Buffers for packets of one component. A released buffer is kept (up to a limit) and handed out
 * again by a later allocate that fits in it.
 */
public final class BufferPool {

	private static final int MAX_KEPT = 32;

	private static final WeakHashMap pools = new WeakHashMap();

	private final CircularArrayList free = new CircularArrayList();

	private BufferPool() {
	}

	/**
	 * Gets the pool of a component, made at the first call.
	 */
	public static BufferPool fromComponent(SyncTSComponent component) {
		synchronized (pools) {
			BufferPool pool = (BufferPool) pools.get(component);
			if (pool == null) {
				pool = new BufferPool();
				pools.put(component, pool);
			}
			return pool;
		}
	}

	/**
	 * Gets an empty buffer with room for at least size bytes.
	 */
	public OctoBuffer allocate(int size) {
		synchronized (free) {
			for (int i = free.size() - 1; i >= 0; i--) {
				OctoBuffer b = (OctoBuffer) free.get(i);
				if (b.arrayLength() >= size) {
					free.remove(i);
					b.clear();
					return b;
				}
			}
		}
		return new OctoBuffer(size);
	}

	/**
	 * Gets a buffer holding a copy of the readable bytes of the data, with room for a header of
	 * headerSize bytes to be prepended.
	 */
	public OctoBuffer allocateFor(DataReader data, int headerSize) {
		OctoBuffer b = allocate(headerSize + data.digestLength());
		b.readTo(data);
		return b;
	}

	/**
	 * Takes back a buffer that is no longer used.
	 */
	public void release(OctoBuffer buffer) {
		if (buffer == null) return;
		synchronized (free) {
			if (free.size() < MAX_KEPT) free.add(buffer);
		}
	}

	/**
	 * Takes back the buffer if it may be released.
	 *
	 * @return mayRelease
	 */
	public boolean releaseIf(OctoBuffer buffer, boolean mayRelease) {
		if (mayRelease) release(buffer);
		return mayRelease;
	}
}
