package prirono.platform2;

import prirono.AbstractSocketFactory;

/**
 * Socket factory base shared by platform implementations; it adds nothing itself.
 */
public abstract class PlatformBase
extends AbstractSocketFactory
{
}
