/*
 * Holds an int and reports whether setIfChanged or reset actually altered it, with -1 as the unset
 * marker.
 */
package prirono.playback;

public final class IntChangeTracker
{

	/**
	 * Starts at 0, so reset on a new tracker returns true.
	 */
	int value;
	final PlaySession owner;

	public IntChangeTracker(final PlaySession owner)
	{
		super();
		this.owner = owner;
	}

	boolean setIfChanged(final int value)
	{
		if (value != -1 && value != this.value) {
			this.value = value;
			return true;
		}
		else {
			return false;
		}
	}

	boolean reset()
	{
		if (this.value != -1) {
			this.value = -1;
			return true;
		}

		return false;
	}

}
