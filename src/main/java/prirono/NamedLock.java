/*
 * A Waitable labelled by a value; toString needs value to be non-null.
 */
package prirono;

public final class NamedLock extends Waitable
{
	public final Object value;

	public NamedLock(Object value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		return value.toString() + " lock";
	}
}
