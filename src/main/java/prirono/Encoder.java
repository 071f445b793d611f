package prirono;

import prirono.syncexec2.DisposableRunnable;
import prirono.util.IsoDateFormat;
import prirono.util.TextAppender;

public abstract class Encoder implements Startable, TimeSource {
	
	public static final DefaultSourceFactory defaultLogger = new DefaultSourceFactory();
	
	/**
	 * Output is 8 date digits, 'T', 6 time digits, a dot and 3 millisecond digits.
	 */
	public static String formatTimestamp(long ts) {
		return new IsoDateFormat(ts).format("yyyyMMdd'T'HHmmss.SSS");
	}
	
	public Encoder() {
		super();
	}
	
	public abstract long getTimestamp();
	
	/**
	 * Same as {@link #getTimestamp()}.
	 */
	public final long now() {
		return getTimestamp();
	}
	
	/**
	 * Runs the given runnable directly.
	 */
	public void runNow(DisposableRunnable x) {
		// Runs synchronously on the calling thread.
		x.run();
	}
	
	public void describeLogging(TextAppender a) {
		a.appendText("\n"+this+" does not keep logging information");
	}
	
	/**
	 * Both isEnabled and isReady default to true; subclasses may override them.
	 */
	public boolean isEnabled() {
		return true;
	}
	
	public boolean isReady() {
		return true;
	}

	/**
	 * Runs the callback once the time is ready; this base is always ready, so it runs at once.
	 */
	public void onReady(Runnable callback) {
		callback.run();
	}

	/**
	 * Hands a task to the time source; this base runs it at once on the calling thread.
	 */
	public void submit(Runnable task) {
		task.run();
	}
	
}
