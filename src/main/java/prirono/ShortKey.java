package prirono;

/** 
 * Key wrapping a short code; equal codes give equal keys.
 */
public final class ShortKey 
{
    short code;

    ShortKey()
    {}

    @Override
    public int hashCode()
    {
        // The short widens by sign extension, so equal codes always give equal hashes.
        return (int) this.code;
    }
    
    @Override
    public boolean equals(final Object o)
    {
        return o instanceof ShortKey && ((ShortKey) o).code == this.code;
    }
}
