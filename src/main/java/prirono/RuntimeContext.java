/*
 * Holds a runtime instance's name, network options and a start-time-based identifier, plus a main
 * and a read pair of dispatcher and log handler, and a handler list. The handlers, dispatchers and
 * handler list are read and assigned under one lock object. The name, network options and the
 * public queue fields are used without that lock. Until they are replaced, the dispatchers are
 * formatters and the handlers are empty listeners.
 */
package prirono;

import prirono.util.LongCounter;
import prirono.util.Randoms;
import prirono.util.StringHolder;
import prirono.util.SyncBoolean;

/**
 * Holds the identity, log handlers and flags of a runtime instance.
 */
final public class RuntimeContext implements Endpoint {
	
	/**
	 * Returns the per-instance identifier, not the current clock: with startTime 1000, the value
	 * falls between 1000000 and 1000999.
	 */
	public long timestamp() {
		return uniqueId;
	}
	
	/**
	 * Same value for every instance, set once when the class is initialized.
	 */
	public static long getStartTime() {
		return startTime;
	}
	
	public String name() {
		return name;
	}
	
	public MessageHandler getDispatcher() {
		synchronized (lock) {
			return dispatcher;
		}
	}
	
	public LogHandler2 getHandler() {
		synchronized (lock) {
			return handler;
		}
	}
	
	public void setHandler(LogHandler2 handler) {
		synchronized (lock) {
			this.handler = handler;
		}
	}
	
	public LogHandler2 getReadHandler() {
		synchronized (lock) {
			return readHandler;
		}
	}
	
	public void setReadHandler(LogHandler2 readHandler) {
		synchronized (lock) {
			this.readHandler = readHandler;
		}
	}
	
	public MessageHandler getReadDispatcher() {
		synchronized (lock) {
			return readDispatcher;
		}
	}
	
	public LogHandler2 getHandlerList() {
		synchronized (lock) {
			return handlerList;
		}
	}
	
	/**
	 * The add happens under the lock, but callers that use the list returned by getHandlerList do
	 * so outside it.
	 */
	public void register(LogHandler2 handler) {
		synchronized (lock) {
			handlerList.add(handler);
		}
	}
	
	public ConnectOptions address() {
		return network;
	}
	
	/**
	 * Takes a problem of the log's server sink; it is logged.
	 */
	public void report(NoLogServers problem) {
		Log.log(problem, "The log of " + name + " has no log servers", 12, "LogInst");
	}
	
	/**
	 * Guards the handler and dispatcher fields and the handler list.
	 */
	private final Waitable lock = Waitable.create(this);
	String name;
	ConnectOptions network;
	
	final public LongCounter readQueue = new LongCounter(0L);
	final public StringHolder timerQueue = new StringHolder();
	final public SyncBoolean writeQueue = new SyncBoolean(true);
	
	private MessageHandler dispatcher = new LogFormatter();
	private LogHandler2 handler = new EmptyListener();
	
	final public SyncBoolean writeQueueDispatch = new SyncBoolean(false);
	private MessageHandler readDispatcher = new LogFormatter2();
	private LogHandler2 readHandler = new EmptyListener();
	final public SyncBoolean readQueueHandler = new SyncBoolean(false);
	private final HandlerList handlerList = new HandlerList();
	/**
	 * The start time in milliseconds times 1000 plus a random number below 1000.
	 */
	final private long uniqueId = startTime * 1000L + Randoms.shared.nextInt(1000);
	/**
	 * Static fields are initialized before any instance exists, so uniqueId can safely build on
	 * this value.
	 */
	final private static long startTime = System.currentTimeMillis();
}
