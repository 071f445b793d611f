/*
 * Chooses a Dispatcher for a retry context, given an array of doubles.
 */
package prirono;

public abstract interface BackoffFactory
{
	public abstract Dispatcher choose(RetryContext paramRetryContext,
			double[] paramArrayOfDouble);
}
