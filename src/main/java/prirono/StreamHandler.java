/*
 * Receiver of stream packets, frames, loss reports and event batches, with readiness, flush and
 * close.
 */
package prirono;

public interface StreamHandler
{
	void onData(Packet message, long ingressTimestamp, boolean fec);
	boolean isReady();
	void onFrame(Packet packet);
	boolean onLoss(int seqStart, long boundTime);
	void flush();
	void close();
	void onEvents(Object[] events);
}
