/*
 * String version of IntChangeTracker: null is the unset marker, setIfChanged ignores null and
 * equal values, and reset reports whether it cleared a value.
 */
package prirono.playback;

public final class StringChangeTracker
{

	String value;
	final PlaySession owner;

	public StringChangeTracker(final PlaySession owner)
	{
		super();
		this.owner = owner;
	}

	/*PKG*/boolean setIfChanged(final String value)
	{
		// equals is called on the new value, so a null stored value always counts as changed.
		if (value != null && !value.equals(this.value)) {
			this.value = value;
			return true;
		}
		else {
			return false;
		}
	}

	/*PKG*/boolean reset()
	{
		if (this.value != null) {
			this.value = null;
			return true;
		}

		return false;
	}

}
