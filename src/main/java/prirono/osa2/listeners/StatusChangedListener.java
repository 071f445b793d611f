package prirono.osa2.listeners;

/**
 * Gets the status changes of a stream player or stream pusher.
 */
public interface StatusChangedListener
{
	/**
	 * Called after the status has changed, outside the status lock.
	 * 
	 * @param oldStatus
	 *            the status before the change.
	 * @param newStatus
	 *            the new status.
	 */
	public void statusChanged(byte oldStatus, byte newStatus);
}
