/*
 * Defines a disposable connection that sends data with a flag and buffer chain, can be shut down,
 * reports its state and ports, and accepts buffer sources and close tasks.
 */
package prirono;

import prirono.syncexec2.Disposable;
import prirono.util.BufferChain;
import prirono.util.DataReader;

/**
 * A connection that accepts data and buffer sources.
 */
public interface StreamConnection extends Disposable {

	boolean send(DataReader data, boolean flag, BufferChain block);

	void shutdown();

	boolean isClosed();

	int getState();

	void addBufferSource(BufferSource source);

	void removeBufferSource(BufferSource source);

	void addCloseTask(Runnable task);

	int getLocalPort();

	int getExtraPort();
}
