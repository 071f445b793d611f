package prirono;

import prirono.util.CharArrayBuilder;

/**
 * Gives back the same builder unchanged.
 */
public final class IdentityFilter implements TextFilter
{
	public CharArrayBuilder apply(CharArrayBuilder cb)
	{
		return cb;
	}
}
