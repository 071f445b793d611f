package prirono.syncexec2;

/**
 * ShutdownTarget are objects that have a definitive lifetime
 * 
 * A ShutdownTarget can be:
 * <ul>
 * <li> started
 * <li> shut down (with a specific status code)
 * </ul>
 *
 */
public interface ShutdownTarget
	{
	/**
	 * Status code of the current or final state.
	 */
	int getStatusCode();
	boolean isStillRunning();
	boolean isShutdown();
	boolean isSuccessful();
	boolean isStarted();
	String describeStatus();
	Object getResult();
	}
