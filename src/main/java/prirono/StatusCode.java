/*
 * Timestamped status code with a detail string, written as a typed record and named for display.
 * The timestamp comes from the TimeSource at creation. timeAt returns it unchanged when the source
 * reported ready, and otherwise adds the given offset. write emits type 6, a body-length int, then
 * a body of code, time and detail, and patches the length afterwards.
 */
package prirono;

import prirono.util.ByteArray;

public final class StatusCode implements Metrics
{
	private final int code;
	private final long timestamp;
	private final boolean fixedClock;
	public final String detail;
	
	public StatusCode(TimeSource octoSystem, int code)
	{
		this(octoSystem, code, "");
	}
	
	public StatusCode(TimeSource octoSystem, int code, String detail)
	{
		timestamp = octoSystem.getTimestamp();
		fixedClock = octoSystem.isReady();
		this.code = code;
		this.detail = detail;
	}
	
	public long getTimestamp()
	{
		return timeAt(0);
	}
	
	public long timeAt(long periodOffset)
	{
		// Example: timestamp 1000 and offset 50 give 1050 when not fixed and 1000 when fixed;
		// getTimestamp passes 0, so both cases agree there.
		if ( fixedClock )
			return timestamp;
		else
			return timestamp + periodOffset;
	}
	
	public int write(ByteArray buf, long pulseTS)
	{
		int of = 0;
		of += buf.writeShort( 6 );
		of += buf.writeInt( 0 );
		// patch the body length written above once the body is known
		final int bodyOff = buf.size3() - 4;		
		int bodySize = 0;
		bodySize += buf.writeInt( code );
		bodySize += buf.writeLong( timeAt( pulseTS ) );
		bodySize += buf.writeString( detail );
		buf.setInt(bodyOff, bodySize);
		// The total is the header bytes (the short and the int) plus the body bytes, as reported
		// by each write call.
		return of + bodySize;
	}

	public int getCode()
	{
		return code;
	}
	
	public short getType()
	{
		return 6;
	}
	
	public int getFlags()
	{
		// Codes 0 and 6 get their own flag values; 10 and every other code give 10.
		if ( code == 0 )
			return 15;
		else if (code == 6 )
			return 5;
		else if ( code == 10 )
			return 10;
		else
			return 10;
	}
	
	public String toString()
	{
		// Codes 0-2, 7, 8, 10 and 11 include the detail text; 3-6 and 9 are bare names; any other
		// code prints UNKNOWN with its number.
		switch ( code )
		{
		case 0:
			return new StringBuilder().append( "NO_ERROR(" ).append( detail ).append( ")" ).toString();
		case 1:
			return new StringBuilder().append( "BUFFER_OVERFLOW(" ).append( detail ).append( ")" ).toString();
		case 2:
			return new StringBuilder().append( "BUFFER_OVERFLOW_ERROR(" ).append( detail ).append( ")" ).toString();
		case 3:
			return "SERVER_CHANGED";
		case 4:
			return "LOGINSTANCE_SHUTDOWN";
		case 5:
			return "NO_ERROR_PLAYING";
		case 6:
			return "BUFFER_BUSY_LOOP";
		case 7:
			return new StringBuilder().append( "NO_ERROR_PLAYING_SESSIONS(" ).append( detail ).append( ")" ).toString();
		case 8:
			return new StringBuilder().append( "LOG_MAXLEVEL_CHANGED(" ).append( detail ).append( ")" ).toString();												
		case 9:
			return "LOG_MARKS_CHANGED";
		case 10:
			return new StringBuilder().append( "LOG_MASK_CHANGED(" ).append( detail ).append( ")" ).toString();												
		case 11:
			return new StringBuilder().append( "LOG_TRACKER_CHANGED(" ).append( detail ).append( ")" ).toString();												
		}			
		return new StringBuilder().append( "UNKNOWN(" ).append( code  ).append( ")" ).toString();
	}	

}
