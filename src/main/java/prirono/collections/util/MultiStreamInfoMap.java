package prirono.collections.util;

/**
 * Maps stream names to their bitrates; an unknown name gives the missing value.
 */
public final class MultiStreamInfoMap extends ObjectLongMap
{
    public MultiStreamInfoMap(long missingValue)
    {
        super(missingValue);
    }
}
