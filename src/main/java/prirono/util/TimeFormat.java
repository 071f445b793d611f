package prirono.util;

import prirono.Clock;

/**
 * Formats durations and times relative to a clock.
 * Units used:
 * - ms (milliseconds)
 * - s  (seconds)
 * - m  (minutes)
 * - h  (hours)
 * - d  (days)
 * Durations too large to be formatted as durations are written as a date instead.
 **/
public final class TimeFormat {

    public static TextAppender appendRelative(TextAppender _appender, Clock c, long _timeStamp) {
        if (_timeStamp==Long.MAX_VALUE) return _appender.appendText("never");

        // The name says seconds, but it is the raw clock difference and is passed to appendVerbose
        // unscaled.
        long futureSeconds = _timeStamp-c.now();
        if (futureSeconds<0)
            appendVerbose(_appender,-futureSeconds).appendText(" ago");
        else if (futureSeconds>0)
            appendVerbose(_appender.appendText("in "),futureSeconds);
        else
            _appender.appendText("just now");
        return _appender;
    }

    /**
     *  Days + <pre>'d'</pre> + time; or hours + time; or min + <pre>'m'</pre> + s + <pre>'s'</pre>; or s + <pre>'ms'</pre>
     **/
    public static TextAppender appendCompact(TextAppender _appender, long _magnitude) {
        

        // A result of -1 means a date has already been appended, so nothing more is written.
        long replacement = normalizeDuration(_appender, _magnitude);
        if (replacement <= 0) 
            return replacement == 0 ? _appender.appendText("0 s") : _appender;
        long magnitude = replacement;
        IsoDateFormat d = new IsoDateFormat(magnitude);
        // Example: 3.25 s falls to "sSSS 'ms'", below ten seconds; 12.5 s uses "s.SSS 's'".
        String format = 
            d.days !=0? "D'd' HH:mm:ss.SSS"
            :
            d.hours !=0 ? "H:mm:ss.SSS" 
            :
            d.minutes !=0 ? "m'm' s.SSS's'" : 
            d.seconds ==0 ? "S 'ms'":
            d.seconds <10 ?  "sSSS 'ms'" : 
            "s.SSS 's'";
        d.format(_appender, format);

        return _appender;
    }



    /**
     * Days + <pre>'d'</pre>; or hour + <pre>'h'</pre>; or min + <pre>'m'</pre>; or s + <pre>'s'</pre>; or s + <pre>'ms'</pre>
     **/
    public static TextAppender appendDetailed(TextAppender _appender, long _magnitude) {
        long replacement = normalizeDuration(_appender, _magnitude);
        if (replacement <= 0) 
            return replacement == 0 ? _appender.appendText("0 s") : _appender;
        long magnitude = replacement;
        IsoDateFormat d = new IsoDateFormat(magnitude);
        // Drops trailing zero fields, so exactly two hours prints "2 h" while 2 h 5 min prints
        // "2:05".
        String format = 
            d.days !=0? (d.millis !=0?"D'd' HH:mm:ss.SSS": ( d.seconds !=0 ? "D'd' HH:mm:ss" : ( d.minutes !=0 ? "D'd' HH:mm" :  ( d.hours !=0 ? "D'd' H'h'" :  "D 'd'") ))):
            d.hours !=0 ? ( d.millis !=0?"H:mm:ss.SSS": ( d.seconds !=0 ? "H:mm:ss" : ( d.minutes !=0 ? "H:mm" :  "H 'h'" ))):
            d.minutes !=0? (d.millis !=0?"m'm' s.SSS's'": ( d.seconds !=0 ? "m'm' s's'" : "m 'm'")) : 
            d.millis ==0?"s 's'":
            d.seconds ==0 ? "S 'ms'":
            d.seconds <10 ?  "sSSS 'ms'" :
            "s.SSS 's'";
        d.format(_appender, format);
        return _appender;
    }

    /**
     * days + 'day(s)'; or hour + 'hour(s)'; or min + 'minute(s)'; or sec + 'second(s)'
     **/
    public static TextAppender appendVerbose(TextAppender _appender, long _magnitude) {

        long replacement = normalizeDuration(_appender, _magnitude);
        if (replacement <= 0) 
            return replacement == 0
                ? _appender.appendText("0 seconds") : _appender;

        long magnitude = replacement;
        IsoDateFormat d = new IsoDateFormat(magnitude);
        if (d.days !=0)
            appendUnit(_appender, d.days, " day", d.hours, " hour" );
        else if (d.hours !=0)
            appendUnit( _appender, d.hours, " hour", d.minutes, " minute" );
        else if (d.minutes !=0)
            appendUnit( _appender, d.minutes, " minute", d.seconds, " second" );
        else if (d.seconds >=10)
            _appender.appendInt(d.seconds).appendText(" seconds");
        else {
            d.format(_appender,"s.SSS");
            _appender.appendText(" seconds");
        }
        return _appender;
    }

    private static void appendUnit( TextAppender _appender, int _bigger, String _unitName, int _smaller, String _smallerUnitName  ) {
        _appender.appendInt(_bigger).appendText(_unitName);
        if (_bigger != 1) _appender.appendChar('s');
        // The smaller unit is only shown while the bigger count is below ten, e.g. "3 days 4
        // hours" but "12 days".
        if (_bigger < 10  ) {
            _appender.appendChar(' ').appendInt(_smaller).appendText(_smallerUnitName);
            if (_smaller != 1) _appender.appendChar('s');
        }
    }

    /**
     * Returns the magnitude of the duration, appending a '-' symbol if it is negative.
     * If the duration is too great for the formats, it is written as a date and -1 is returned.
     **/
    private static long normalizeDuration(TextAppender _appender, long _magnitude) {

        if (_magnitude < 0) {
            // The negative bound is one less than the positive one, so negation never overflows;
            // values outside either bound are written as a date.
            if (_magnitude >= -9130600743261175808L) {
                _appender.appendChar('-');
                return -_magnitude;
            }
        }
        else 
            if (_magnitude <= 9130600743261175807L) {
                return _magnitude;
            }
        new IsoDateFormat(_magnitude).format(_appender, "yyyy-MM-dd HH:mm:ss z");

        return -1;
    }

    public static String formatDetailed(long _magnitude) {
        return appendDetailed(new CharArrayBuilder(20),_magnitude).toString();
    }

    public static String formatCompact(long _magnitude) {
        return appendCompact(new CharArrayBuilder(20),_magnitude).toString();
    }

    /**
     * Appends a duration in the compact form of appendCompact.
     */
    public static TextAppender appendDuration(TextAppender appender, long duration) {
        return appendCompact(appender, duration);
    }
}
