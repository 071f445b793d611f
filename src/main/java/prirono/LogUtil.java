/*
 * Static helpers for log output. They name severity levels, build the default log server URL and
 * recognize replies from a prirono server. They also summarize system properties and format an
 * entry's text with a bracketed prefix. A separator block and a one-space pad are built once in
 * the static initializer and reused by formatEntry.
 */
package prirono;

import prirono.platform.PlatformInfo;
import prirono.collections.util.HashMap;
import prirono.util.Bits;
import prirono.util.CharArrayBuilder;
import prirono.util.StringUtil;

/**
 * Util class for the log.
 */

public final class LogUtil {

    /**
     * Platform line ending, used in the separator block and when trimming the end of a framed
     * entry.
     */
    private static final String lineSeparator = System.getProperty( "line.separator" );

    private static final CharArrayBuilder blankPad = new CharArrayBuilder( " " );

    private static final CharArrayBuilder separatorLine = new CharArrayBuilder( 72 );

    static {
        separatorLine.appendRepeated( '*', 17 ).append( lineSeparator );
        // Each self-append doubles the content, so one line of 17 asterisks becomes four lines,
        // each ending in the platform line separator.
        separatorLine.appendBuilder( separatorLine );
        separatorLine.appendBuilder( separatorLine );
    }

    public static String levelName( int level ) {
        // chop flags
        int severity = level & 0x7f;
        switch ( severity ) {
        case 100:
            return "UNIMPORTANT";
        case 5:
            return "ERROR";
        default:
            if ( severity == 10 ) {
                return "WARNING";
            } else if ( severity == 12 ) {
                return "PROBLEM";
            } else if ( severity == 15 ) {
                return "INFO";
            } else if ( severity == 20 ) {
                return "DEBUG";
            } else {
                // The full level, flags included, is shown here: 0x803 masks to 3 and gives
                // UNDEFINED(2051).
                return "UNDEFINED(" + level + ")";
            }
        }
    }

    public static final int maskedBits( int bits ) {
		return Bits.shift( bits, 32 ) & 0xf;
	}

	/**
	 * Wraps the single URL from buildLogServer in a one-element array.
	 */
	public static OctoURL[] buildLogServers( AbstractSettings sett ) {
		OctoURL logServer = buildLogServer( sett );
		OctoURL[] ret = new OctoURL[ 1 ];
		ret[ 0 ] = logServer;
		return ret;
	}

    public static OctoURL buildLogServer( AbstractSettings sett ) {
        // Scheme http and path /log/normal/ with an empty parameter map are fixed; only host and
        // port come from the settings.
        Uri uri = new Uri( "/log/normal/", new HashMap() );
		// Port 80 is passed to getOverrideAddress as the default.
		HostPort hostPort = sett.getOverrideAddress( "log", 80, false );
		OctoURL logServer = new OctoURL( "http", hostPort, uri );
		return logServer;
    }

    /** After calling this, the headers need to be
     * added to the metadata from the httpHeader */
    public static boolean isPrironoResponse( HttpResponseHeader httpResponse ) {
        // Three markers are tried in turn: a receiver header, a Server header, then a reason
        // phrase starting with prirono in any letter case. The first one found returns true.
        if ( httpResponse.getHeader(
            PrironoHeaders.receiverHeader ) != null ) {
            return true;
        }
        String serverHeader = httpResponse.getHeader( HeaderName.SERVER );
        if ( serverHeader != null
             && serverHeader.toLowerCase().startsWith( "prirono" ) ) {
            return true;
        }

        String statusMsg = httpResponse.getReasonPhrase();
        if ( statusMsg != null
             && statusMsg.toLowerCase().startsWith( "prirono" ) ) {
            return true;
        }

        return false;
    }

    public static String systemInfo() {
        final CharArrayBuilder str = new CharArrayBuilder();
        str.append( "System properties:\n" );
        final boolean PRINT_NON_BREAKING_SPACES = true;
        str.append( StringUtil.propertiesToString(
            System.getProperties(), PRINT_NON_BREAKING_SPACES,
            "java.io.tmpdir,line.separator,user.name,user.dir,user.home" ) );
        str.append( "JDK build: " ).append( PlatformInfo.getVmVersion() ).appendChar( '\n' );
        str.append( "JVM args: " ).append( PlatformInfo.getNoTimeText() );

        return str.toString();
    }

    /**
     * Rewrites buf in place. The prefix is inserted at the start and handed to replaceCharWith for
     * every newline.
     */
    public static void formatEntry( final LogFormatter entry, final CharArrayBuilder buf,
                                    final String time,
                                    final String severity,
                                    final int combinedLevel )
    {
        final CharArrayBuilder prefix = new CharArrayBuilder( 29 );
        prefix.append( '[' );
        if ( time != null ) {
        	prefix.append( time );
        }

        entry.appendTo( prefix );
        // Pads until at least 10 characters follow the opening bracket; a prefix of "[" plus 7
        // characters gets 3 spaces.
        prefix.appendRepeated( ' ', Math.max( 0, 10 - ( prefix.getLength() - 1 ) ) );
        if ( severity != null ) {
        	prefix.append( severity );
        }

        entry.appendTo( prefix );

        // Same padding rule with a width of 15, applied after the severity and the second
        // appendTo.
        prefix.appendRepeated( ' ', Math.max( 0, 15 - ( prefix.getLength() - 1 ) ) );

        prefix.append( "]  " );

        // Flag 0x10000 runs a newline pass with the one-space pad before the prefix pass.
        if ( ( combinedLevel & 0x10000 ) != 0 ) {
        	buf.replaceCharWith( '\n', blankPad );
        }

        buf.replaceCharWith( '\n', prefix );
        buf.insertBuilder( 0, prefix );
        // Flag 0x800 frames the entry between two separator blocks. A newline is added first if
        // the text lacks one, and the final line separator is dropped so the entry does not end
        // with one.
        if ( ( combinedLevel & 0x800 ) != 0 ) {
        	buf.insertBuilder( 0, separatorLine );
            if ( buf.peekLast() != '\n' ) {
            	buf.append( '\n' );
            }
            buf.appendBuilder( separatorLine );
            buf.dropLast( lineSeparator.length() );
        }
    }
}
