package prirono.platform2;

import prirono.util.OctoBuffer;

public final class BuildInfo
{
	/**
	 * A null value is written as an empty string so the field count in the header never changes.
	 */
	private static final int writeProperty( OctoBuffer p_target, String val )
	{ if( val==null ) val = "";
		int l = p_target.writeZeroTerminatedString(val);
		return l;
	}

	/** Writes platform name, build, branch, sdk name and build time, followed by the length prefix. */
	public static void writeHeader( OctoBuffer p_target )
	{
		// The start position must be taken before any field is written, so the length prefix
		// covers all five fields.
		long start = p_target.takeEndPosition();		
		writeProperty( p_target, Platform.getPlatformName() );
		writeProperty( p_target, "131001A@head" );
		writeProperty( p_target, "HEAD" );
		writeProperty( p_target, "android-sdk" );
		// Build time in milliseconds, written zig-zag encoded after the four strings.
		p_target.writeZigZagLong ( 1380627636144L );
		p_target.writeLengthPrefix( start );
	}
}
