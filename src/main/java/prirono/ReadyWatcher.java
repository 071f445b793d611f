/*
 * Watches a connecting stream on behalf of the TCP connector limiter. Construction must happen on
 * the stream component's working thread; it registers ConnectLimiterTask to run when the stream is
 * done and creates a TcpLimiterTimeout task. start and stop may be called from any thread and post
 * StartWatchingTask or StopWatchingTask to that component. The static accessors let those tasks
 * read the stream, the timeout task and the owner, and keep a saved time and a callback.
 */
package prirono;

public final class ReadyWatcher {
    public void start() {
	stream.getComponent().scheduleFromAnyThread(
		new StartWatchingTask(this));
	}
    public void stop() {
	stream.getComponent().scheduleFromAnyThread(
		new StopWatchingTask(this));
	}
    ReadyWatcher(TcpConnectorLimiter owner,
	    ConnectingStream stream,
	    Runnable runnable) {
	this.owner = owner;
	this.onReady = new ConnectLimiterTask(this);
	this.onTimeout = new TcpLimiterTimeout(this);
	stream.getComponent().assertWorkingThread();
	this.stream = stream;
	callback = runnable;
	stream.whenDone(this.onReady);
	}

    static ConnectingStream getStream(ReadyWatcher watcher) {
	return watcher.stream;
    }

    static Runnable getTimeoutTask(ReadyWatcher watcher) {
	return watcher.onTimeout;
    }

    static long getSavedTime(ReadyWatcher watcher) {
	return watcher.savedTime;
    }

    static void setSavedTime(ReadyWatcher watcher, long savedTime) {
	watcher.savedTime = savedTime;
    }

    static Runnable getCallback(ReadyWatcher watcher) {
	return watcher.callback;
    }

    static void setCallback(ReadyWatcher watcher, Runnable callback) {
	watcher.callback = callback;
    }

    static TcpConnectorLimiter getOwner(ReadyWatcher watcher) {
	return watcher.owner;
    }

	private final Runnable onReady, onTimeout;
	private ConnectingStream stream;
	private Runnable callback;
	private long savedTime;
	final TcpConnectorLimiter owner;
}
