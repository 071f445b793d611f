package prirono.osa2.listeners;

/**
 * Gets the progress of the system startup or of the buffering of a stream, in per mille.
 */
public interface ProgressListener
{
	/**
	 * Called when the progress changes.
	 * 
	 * @param permille
	 *            progress in thousandths; 1000 means done.
	 */
	public void gotProgress(int permille);
}
