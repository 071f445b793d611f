/*
 * Mutable per-peer record with public fields and no behaviour; all reads and writes happen in its
 * users. SyncCounter instances start at 100, 5000 and 100, and windowSize starts at 101. interval
 * holds the TimeSource timestamp taken at construction, and timer is seeded with that same value.
 */
package prirono;

import prirono.util.LongCounter;
import prirono.util.SyncBoolean;
import prirono.util.SyncCounter;

public final class PeerState {
	public AbstractSettings peer;

	public OctoURL[] pendingBlocks = new OctoURL[0];

	public OctoURL[] activeBlocks = new OctoURL[0];

	public OctoURL currentBlock = null;

	public boolean closing = false;

	public boolean finished = false;

	public long startTime = 0;

	public boolean blocked = false;

	public int windowSize = 100 + 1;

	public final SyncCounter sendQueue = new SyncCounter(100);

	public int queueCount = 0;

	public final SyncCounter recvQueue = new SyncCounter(5000);

	public final SyncBoolean rateCounter = new SyncBoolean(false);

	public final long interval;

	public final LongCounter timer;

	public long bytesSent = 0;

	public boolean paused = false;

	public final SyncCounter ackQueue = new SyncCounter(100);

	public PeerState(AbstractSettings peer, TimeSource time) {
		this.peer = peer;
		interval = time.getTimestamp();
		timer = new LongCounter(interval);
	}
}
