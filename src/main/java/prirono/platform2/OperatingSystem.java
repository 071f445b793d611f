package prirono.platform2;

import prirono.util.OctoBuffer;

/**
 * Describes the runtime OS: an id, a name and serialized state.
 */
public abstract class OperatingSystem
{
	public abstract String getName();
	public abstract void writeState( OctoBuffer target );
	public abstract int getId();
}
