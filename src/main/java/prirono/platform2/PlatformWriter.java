package prirono.platform2;

import prirono.util.OctoBuffer;

public final class PlatformWriter
{
	/**
	 * Write order is OS id, OS state, then build header; readers depend on this sequence.
	 */
	public static OctoBuffer writePlatform( OctoBuffer p_target )
	{
		OperatingSystem os = Platform.getOperatingSystem();
		p_target.writeZigZagLong( os.getId() );
		os.writeState( p_target );
		BuildInfo.writeHeader( p_target );
		return p_target;
	}
}
