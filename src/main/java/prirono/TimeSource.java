/*
 * Clock that adds a timestamp getter and a readiness check, with two shared instances: EMPTY, a
 * SystemClock, and DEFAULT, a SystemClock2.
 */
package prirono;

public interface TimeSource extends Clock
{
	public static final TimeSource EMPTY = new SystemClock();
	public static final TimeSource DEFAULT = new SystemClock2();
	public long getTimestamp();
	boolean isReady();
}
