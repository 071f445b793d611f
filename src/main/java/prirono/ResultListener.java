/*
 * Callback that receives an error sink when a result is ready.
 */
package prirono;

public abstract interface ResultListener
{
	public abstract void onResult( ErrorSink errorSink );
}
