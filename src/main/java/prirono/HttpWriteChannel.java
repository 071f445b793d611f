package prirono;

import prirono.syncexec2.SyncTSComponent;
import prirono.syncexec2.TimedOperation;
import prirono.util.DataReader;
import prirono.util.OctoBuffer;

/**
 * The sending half of an HTTP/1.1 stream: written data is kept until an upload request carries it
 * off; the upload starts once there is data, or when the wait for more times out.
 */
public final class HttpWriteChannel extends TimedOperation {

	/**
	 * Upper bound on the data kept for one upload.
	 */
	private static final int MAX_PENDING = 64 * 1024;

	final Http11Stream parent;

	private final OctoBuffer pending = new OctoBuffer(4096);

	private HttpLoaderBase writer = null;

	private boolean waiting = false;

	private boolean finishing = false;

	/** Set once the empty upload that ends the stream has been started. */
	private boolean finSent = false;

	private final Runnable startTask = new ScheduledStartTask(this);

	public HttpWriteChannel(Http11Stream parent, SyncTSComponent component) {
		super(component);
		this.parent = parent;
	}

	/**
	 * Takes at most limit bytes of the data for sending.
	 *
	 * @return the number of bytes taken, or -1 once the channel is shut down or finishing
	 */
	public int write(DataReader data, int limit) {
		if (isShutdown() || finishing) return -1;
		int room = MAX_PENDING - pending.digestLength();
		int n = Math.min(Math.min(room, limit), data.digestLength());
		if (n <= 0) return 0;
		pending.peekTo(data, n);
		if ((writer == null || writer.isShutdown()) && !waiting) component.addImmediate(startTask);
		return n;
	}

	/**
	 * No more data will be written; what is kept is still sent.
	 */
	public void finish() {
		if (isShutdown()) return;
		finishing = true;
		if (writer == null || writer.isShutdown()) component.addImmediate(startTask);
	}

	/**
	 * @return true if there is data to upload, or the ending empty upload is due, and no upload is
	 *         running
	 */
	static boolean isReady(HttpWriteChannel channel) {
		if (channel.isShutdown() || (channel.writer != null && !channel.writer.isShutdown())) return false;
		if (channel.pending.digestLength() > 0) return true;
		// With no data left, a finishing channel makes one empty upload, which ends the stream.
		if (channel.finishing && !channel.finSent) {
			channel.finSent = true;
			return true;
		}
		return false;
	}

	/**
	 * The upload ends with the channel, and when it has ended the next one is considered.
	 */
	static void setWriter(HttpWriteChannel channel, HttpLoaderBase writer) {
		channel.writer = writer;
		channel.waiting = false;
		channel.attachChild(writer);
		writer.registerRunnable(new GuardedTask(channel, channel.startTask));
	}

	static HttpLoaderBase getWriter(HttpWriteChannel channel) {
		return channel.writer;
	}

	static Http11Stream getParent(HttpWriteChannel channel) {
		return channel.parent;
	}

	static Http11Stream streamOf(HttpWriteChannel channel) {
		return channel.parent;
	}

	/**
	 * The data waiting to be uploaded.
	 */
	static OctoBuffer getSource(HttpWriteChannel channel) {
		return channel.pending;
	}

	/**
	 * The task that starts the upload when the wait for data times out.
	 */
	static Runnable getTimeoutTask(HttpWriteChannel channel) {
		return channel.startTask;
	}

	static void setWaiting(HttpWriteChannel channel, boolean waiting) {
		channel.waiting = waiting;
	}

	/**
	 * The wait for data ends with the channel.
	 */
	@Override
	protected void cleanup() {
		super.cleanup();
		component.cancel(startTask);
	}

	public String toString() {
		return "HTTP write channel of " + parent;
	}
}
