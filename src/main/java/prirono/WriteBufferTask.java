package prirono;

import prirono.syncexec2.LogBase;
import prirono.syncexec2.ParentComponent;

public class WriteBufferTask extends LogBase {
	
	WriteBufferTask(BufferedWriteSocket owner, ParentComponent owner2, int mask) {
		super(owner2,mask);
		this.owner = owner;
	}
	
	/**
	 * Invokes the write handler as long as it writes, then triggers the flush schedule.
	 * Without a write handler, the buffer is flushed.
	 */
	@Override
	protected void flushWrites() {
		// Nothing is done unless the write offset is negative.
		if (BufferedWriteSocket.getWriteOffset(owner) < 0) {
			if (BufferedWriteSocket.getWriteHandler(owner) != null) {
				// a handler that did not write is unset
				do {
					BufferedWriteSocket.setWritten(owner, false);
					StreamLink c = BufferedWriteSocket.getWriteHandler(owner);
					c.release();
					// A handler is unset only if it neither wrote nor was replaced during
					// release().
					if (!BufferedWriteSocket.isWritten(owner) && c == BufferedWriteSocket.getWriteHandler(owner)) {
						Log.log("Write handler " + c + " did not justify invocation for " + this
								+ " and will be unset", 5, "WBuffer");
						BufferedWriteSocket.setWriteHandlerOf(owner, null);
					}
				} while (BufferedWriteSocket.getWriteHandler(owner) != null && BufferedWriteSocket.getWriteOffset(owner) < 0);
				// After the loop the flush is scheduled, whether the handler remains or was unset.
				BufferedWriteSocket.triggerFlushSchedule(owner);
			} else {
				BufferedWriteSocket.flushBufferFor(owner, false);
			}
		}
	}
	
	final BufferedWriteSocket owner;
}
