/*
 * Converts between an instant in epoch milliseconds and ISO calendar and clock fields seen in a
 * fixed offset, renders those fields with a small letter-pattern language, and parses text into
 * fields through a DateParser. The epoch constructor derives the fields from the instant. The
 * parser constructor validates the fields and derives the instant, so both yield the same
 * immutable state. Instants beyond MIN and MAX become "infinity" values that appendPattern
 * recognises by their extreme year. ZONE_OFFSETS is one shared static map used both to turn zone
 * names into offsets and to find a name for an offset.
 */
package prirono.util;

import prirono.Assert;
import prirono.collections.util.HashMap;

/**
 * An instant together with a fixed time-zone offset, split into calendar and clock
 * fields as seen in that offset.
 */
public class OffsetDateTime implements Renderable, DateValue {

    //----------------------- We implement an ISO 8601 date. ----------------------------------------

    public final int year, epochDay, offsetMillis;
    /**
     * The byte fields hold small ranges: month 1..12, day 1..31, minute and second 0..59;
     * hourOfDay is normally 0..23.
     */
    public final byte monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute;
    public final short millisOfSecond;

    /** True unless the date was parsed from text without a fraction of a second. */
    public final boolean valid;

    /** Milliseconds since 1970-01-01T00:00Z. */
    public final long instantMillis;


    /** Converts the given epochalMillis time to yyyy-MM-dd HH:mm:ss.sss. */
    public OffsetDateTime(long epochalMillis, int zoneOffsetMillis) {
        // The instant is stored unchanged; every field below is derived from it and
        // zoneOffsetMillis.
        instantMillis = epochalMillis;
        int ms;
        // Instants outside MIN..MAX take an "infinity" form. The year becomes Integer.MAX_VALUE or
        // MIN_VALUE, and epochDay and ms hold the distance from the nearest Long extreme instead
        // of a calendar date.
        if ((epochalMillis > MAX)||(epochalMillis<MIN)) {
            offsetMillis = 0;
            long millis;
            if (epochalMillis > 0) {
                millis = Long.MAX_VALUE-epochalMillis;
                year = Integer.MAX_VALUE;
                monthOfYear = 12;
                dayOfMonth = 31;
            }
            else {
                millis = epochalMillis-Long.MIN_VALUE;
                year = Integer.MIN_VALUE;
                monthOfYear = 1;
                dayOfMonth = 1;
            }
            // The distance is split into days only from three days (259200000 ms) up. Below that,
            // epochDay stays 0 and ms keeps all of it, so the hour field can reach 71.
            if ((millis >= 259200000L)) {
                epochDay = (int)(millis/86400000L);
                ms = (int)(millis%86400000L);
            }
            else {
                epochDay = 0;
                ms = (int)millis;
            }
        }
        else {
            offsetMillis = zoneOffsetMillis;
            long epochDayMS = epochalMillis + zoneOffsetMillis;
            long epochDayCount = epochDayMS/86400000L;
            // Long division truncates toward zero, so a local time before 1970 leaves a negative
            // remainder. For example, -1 ms gives count 0 and ms -1; the loop turns that into ms
            // 86399999 and count -1.
            ms = (int)(epochDayMS-epochDayCount*86400000L);
            while(ms<0) {
                ms += 86400000;
                epochDayCount--;
            }

            epochDay = (int)epochDayCount;
            epochDayCount += 719162; // days from 0001-01-01 to 1970-01-01
            // split into 400-year cycles
            int t1e = (int)(epochDayCount/146097);
            int t0e = (int)(epochDayCount)-t1e*146097;
            // Needed for dates before year 1, where the division truncates toward zero.
            if (t0e<0) {
                t0e += 146097;
                t1e--;
            }
            // t counts the year inside the cycle, starting at 1. The checks are capped at three
            // 36524-day centuries, so the fourth century keeps its extra leap day. In the example,
            // t0e drops to 25202 and t becomes 301.
            int t = 1;
            if (t0e >= 36524) {t0e-= 36524; t+=100;}
            if (t0e >= 36524) {t0e-= 36524; t+=100;}
            if (t0e >= 36524) {t0e-= 36524; t+=100;}
            // 1461 days per four-year group. In the example, d is 17, leaving 365 days, and t
            // becomes 369.
            int d = t0e/1461;
            int extra = t0e-d*1461;
            t+=d*4;
            // At most three 365-day years are removed, so day 365 of a group's fourth, leap year
            // stays as its December 31. In the example, t becomes 370 and extra 0, so the year is
            // 1600+370 = 1970.
            if (extra>=365){t++; extra-=365;}
            if (extra>=365){t++; extra-=365;}
            if (extra>=365){t++; extra-=365;}
            year = 400*t1e+t;
            // The month table below assumes a leap year. In other years, days from March 1 on
            // (0-based day 59) move up by one to skip February 29. For example, day 59 becomes 61
            // after the next line, which gives March 1.
            if ((((t&3)!=0)||(t==100)||(t==200)||(t==300)) && (extra >= 59)) extra++;
            extra++;
            if (extra>366) Assert.that(false, "prirono.util.date.LocalDate.java(LocalDate.java:216)");

            // Binary search over the leap-year month starts 31, 60, 91, 121, 152, 182, 213, 244,
            // 274, 305, 335. Each day of month is extra minus that month's start.
            if (extra>182) {
                if (extra>274) {
                    if (extra>335) {
                        monthOfYear = 12;
                        dayOfMonth = (byte)(extra-335);
                    }
                    else if (extra>305){
                        monthOfYear = 11;
                        dayOfMonth = (byte)(extra-305);
                    }
                    else {
                        monthOfYear = 10;
                        dayOfMonth = (byte)(extra-274);
                    }
                }
                else if (extra>244){
                    monthOfYear = 9;
                    dayOfMonth = (byte)(extra-244);
                }
                else if (extra>213) {
                    monthOfYear = 8;
                    dayOfMonth = (byte)(extra-213);
                }
                else {
                    monthOfYear = 7;
                    dayOfMonth = (byte)(extra-182);
                }
            }
            else if (extra>91) {
                if (extra>152) {
                    monthOfYear = 6;
                    dayOfMonth = (byte)(extra-152);
                }
                else if (extra>121){
                    monthOfYear = 5;
                    dayOfMonth = (byte)(extra-121);
                }
                else {
                    monthOfYear = 4;
                    dayOfMonth = (byte)(extra-91);
                }
            }
            else if (extra>60){
                monthOfYear = 3;
                dayOfMonth = (byte)(extra-60);
            }
            else if (extra>31) {
                monthOfYear = 2;
                dayOfMonth = (byte)(extra-31);
            }
            else {
                monthOfYear = 1;
                dayOfMonth = (byte)(extra-0);
            }
        }
        int hourCount = ms;
        // The remaining milliseconds of the local day are split into hour, minute, second and
        // millisecond.
        hourOfDay = (byte)((hourCount == 0)?0:(hourCount/3600000));
        hourCount -= hourOfDay*3600000;
        minuteOfHour = (byte)((hourCount == 0)?0:hourCount/60000);
        hourCount -= minuteOfHour*60000;
        secondOfMinute = (byte)((hourCount == 0)?0:hourCount/1000);
        hourCount -= secondOfMinute*1000;
        millisOfSecond = (short)(hourCount);
        valid = true;
    }


    //----------------------- Converting to String. --------------------------------------------


    @Override /** @return This date rendered with the pattern from {@link #getPattern()}. */
    public final String toString() {
        String pattern = getPattern();
        // The extra 21 characters of capacity allow for fields that render longer than their
        // pattern letters.
        StringAccumulator bf = new StringAccumulator(pattern.length()+21);
        appendPattern(bf, pattern);
        return bf.toString();
    }

    @Override /** Appends this date rendered with the pattern from {@link #getPattern()}. */
    public final TextAppender renderTo(TextAppender bf) {
        appendPattern(bf, getPattern());
        return bf;
    }

    /**
     * Trailing zero parts are left out, so an exact minute renders without seconds. Subclasses may
     * override this pattern.
     */
    protected String getPattern() {
        if (millisOfSecond != 0)
            return "yyyy-MM-dd HH:mm:ss.SSS ZZZZZ";
        else if (secondOfMinute != 0)
            return "yyyy-MM-dd HH:mm:ss ZZZZZ";
        else
            return "yyyy-MM-dd HH:mm ZZZZZ";
    }

    /** @return The date here rendered according to the pattern. */
    public final String format(String pattern) {
        StringAccumulator bf = new StringAccumulator(pattern.length()+21);
        appendPattern(bf, pattern);
        return bf.toString();
    }


    /** Appends the date rendered according to the pattern and returns the appender. */
    public final TextAppender format(TextAppender bf, String pattern) {
        appendPattern(bf, pattern);
        return bf;
    }

    /** Appends the date rendered according to the pattern. */
    public final void appendPattern(TextAppender bf, String pattern) {

        // The end of times, printed as an infinity sign
        if ((year^(year<<1))<0) {
            // The year test above is negative only when the top two bits of year differ, that is
            // for |year| at or above 2^30. That covers the infinity years. Such values print their
            // sign, "INFINITY", and, unless they are exactly a Long extreme, their distance from
            // it with the opposite sign, ignoring the given pattern. For example,
            // Long.MAX_VALUE-1000 prints "+INFINITY-00:00:01.000".
            int invertSign;
            if (instantMillis<0) {
                bf.append('-');
                invertSign = '+';
            }
            else {
                bf.append('+');
                invertSign = '-';
            }
            bf.append("INFINITY");
            if ((instantMillis == Long.MAX_VALUE)||(instantMillis == Long.MIN_VALUE)) return;
            pattern = (epochDay!=0)?"D'd'HH:mm:ss.SSS":"HH:mm:ss.SSS";
            bf.append((char)invertSign);
        }
        int length = pattern.length();
        // A run of equal letters is consumed as one token, and patternRepeat holds its length.
        // "yyyy" is therefore a single year token.
        for(int i =0; i<length; i++) {
            char ch = pattern.charAt(i);
            int patternRepeat = 1;
            while(((i+1<length)&&(pattern.charAt(i+1) == ch))) {
                i++;
                patternRepeat++;
            }
            switch(ch) {

                case 'y' :
                    // Years up to 0 print as 1-year followed by "BC" whatever the letter count, so
                    // year 0 prints "1BC".
                    if (year<=0) {
                        bf.append(1-year).append("BC");
                    }
                    else if (patternRepeat == 2) {
                        // "yy" keeps only the last two digits: 2024 prints "24", 2005 prints "05".
                        appendPadded(bf, year%100);
                    }
                    else
                        bf.append(year);
                    break;
                case 'M' :
                    switch(patternRepeat) {
                        case 1: bf.append(monthOfYear); break;
                        case 2: appendPadded(bf, monthOfYear); break;
                        // "MMM" takes the first three letters of the month name; four or more
                        // letters print it in full.
                        case 3: bf.appendSegment(MONTH_NAMES[(int)monthOfYear], 0, 3); break;
                        default: bf.append(MONTH_NAMES[(int)monthOfYear]);
                    }
                    break;
                case 'E':
                    int modDay = epochDay%7; // epoch day 0 was a Thursday
                    // Java's % keeps the sign of epochDay, so days before 1970 need this fix. For
                    // example, -1 becomes 6, Wednesday.
                    if (modDay<0) modDay+=7;
                    String dayName = DAY_NAMES[modDay];
                    // Fewer than four E's print that many letters, so "EEE" gives "Thu".
                    if (patternRepeat<4)
                        bf.appendSegment(dayName,0,patternRepeat);
                    else
                        bf.append(dayName);
                    break;
                case 'd' :
                    if (patternRepeat == 1)
                        bf.append(dayOfMonth);
                    else
                        appendPadded(bf, dayOfMonth);
                    break;
                case 'D' :
                    bf.append(StringUtil.formatInt(epochDay));
                    break;
                case 'H':
                    if (patternRepeat == 1)
                        bf.append(hourOfDay);
                    else
                        appendPadded(bf, hourOfDay);
                    break;
                case 'm':
                    if (patternRepeat == 1)
                        bf.append(minuteOfHour);
                    else
                        appendPadded(bf, minuteOfHour);
                    break;
                case 's':
                    if (patternRepeat == 1)
                        bf.append(secondOfMinute);
                    else
                        appendPadded(bf, secondOfMinute);
                    break;
                case 'S':
                    // S pads to at most three digits, depending on the letter count. 5 ms prints
                    // "005" for "SSS" and "5" for "S".
                    if ((millisOfSecond<100)&&(patternRepeat>=3)) bf.append('0');
                    if ((millisOfSecond<10)&&(patternRepeat>=2)) bf.append('0');
                    bf.append(millisOfSecond);
                    break;
                case 'z':
                    if ((offsetMillis == 0))
                        bf.append("GMT");
                    else {
                        boolean done = false;
                        if (patternRepeat == 3) {
                            // Only "zzz" tries a registered name for the offset; otherwise the
                            // offset prints as GMT±hh:mm. For example, -18000000 gives
                            // "GMT-05:00".
                            String offsetName = (String) ZONE_OFFSETS.get(offsetMillis);
                            if (offsetName != null) {
                                bf.append(offsetName);
                                done = true;
                            }
                        }
                        if (!done) {
                            bf.append("GMT");
                            int absoffset = Math.abs(offsetMillis);
                            bf.append((offsetMillis >= 0)?'+':'-');
                            appendPadded(bf, (absoffset)/(3600000));
                            bf.append(':');
                            appendPadded(bf, (absoffset/(60000)) % 60);
                        }
                    }
                    break;
                case 'Z':
                    // Only a single Z turns a zero offset into "Z". Longer runs, as in the default
                    // patterns, print ±hhmm: zero gives "+0000" and 19800000 gives "+0530".
                    if (patternRepeat == 1 && (offsetMillis == 0))
                        bf.append('Z');
                    else {
                        int absoffset = Math.abs(offsetMillis);
                        bf.append((offsetMillis >= 0)?'+':'-');
                        appendPadded(bf, (absoffset)/(3600000));
                        appendPadded(bf, (absoffset/(60000)) % 60);
                    }
                    break;
                case 'u':
                    // Epoch seconds, truncated toward zero.
                    bf.append(instantMillis/1000L);
                    break;
                case '\'' :
                    // A run of n quotes prints n-1 quotes, so "''" prints one. A single quote
                    // copies text verbatim up to the next quote, and an unclosed quote prints as
                    // itself.
                    if (patternRepeat>1)
                        bf.appendRepeated(ch, patternRepeat-1);
                    else {
                        int literalEnd = pattern.indexOf('\'', i + 1);
                        if (literalEnd<0)
                            bf.append(ch);
                        else {
                            bf.appendSegment(pattern, i+1, literalEnd);
                            i = literalEnd;
                        }
                    }
                    break;
                // Any other character, a separator for instance, is copied as often as it repeats.
                default: bf.appendRepeated(ch, patternRepeat);
            }
        }
    }

    private void appendPadded(TextAppender bf, int i) {
        // Pads only single digits. Values of 100 or more print in full.
        if (i<10)
            bf.append('0');
        bf.append(i);
    }

    private static void registerZone(int utcHoursOffset, String name) {
        Integer offset = Integer.valueOf(utcHoursOffset*3600000);
        // Both directions go into the same map: an Integer offset key maps to a name, and a String
        // name key maps to an Integer offset. Since the key types differ, the two kinds of entry
        // cannot collide.
        ZONE_OFFSETS.putWeak(offset, name);
        ZONE_OFFSETS.put(name, offset);
    }



    //----------------------- We create a date from a String. --------------------------------------------

    public static OffsetDateTime parse(String text, int defaultZoneOffset) throws ContextException {
        DateParser parser = new DateParser(text);
        // The effective offset is the parsed zone's offset when the text named one, else the
        // default. Zero selects IsoDateFormat, which is built without the default offset because
        // it is zero anyway.
        if ((parser.zoneName!=null)?parser.zoneOffset==0:defaultZoneOffset==0)
            return new IsoDateFormat(parser);
        else
            return new OffsetDateTime(parser, defaultZoneOffset);
    }

    /** @return The time-zone offset at the end of the text in milliseconds, e.g. from -0800, or Integer.MIN_VALUE. */
    private static int parseZoneSuffix(String s) {
        int tIdx = s.indexOf('T'); // Cut away the ISO date component.
        // Dropping the date part keeps its hyphens out of the text. Without this,
        // parseZoneSuffixAt would reject the sign because it is not the first occurrence of that
        // character.
        if (tIdx>0) s = s.substring(tIdx);
        if (s.indexOf('/')>=0) return Integer.MIN_VALUE; // Continents makes life hard.
        int ssl = s.length();
        if (ssl<9) return Integer.MIN_VALUE;

        // Let's first try the format -0800, then -08:00
        int offset = parseZoneSuffixAt(s, ssl-5);
        if (offset == Integer.MIN_VALUE)
            offset = parseZoneSuffixAt(s, ssl-6);

        return offset;
    }

    private static int parseZoneSuffixAt(String s, int idx) {
        int ssl = s.length();
        char c = s.charAt(idx);
        // The sign must be the first occurrence of its character in s, which rejects hyphens and
        // digits that appear earlier.
        if (s.indexOf(c)!=idx) return Integer.MIN_VALUE;

        // Only the forms ±hhmm (5 characters) and ±hh:mm (6 characters, colon at idx+3) are
        // accepted.
        if (!(((ssl==idx+5)||((ssl==idx+6)&&(s.charAt(idx+3)==':'))))) return Integer.MIN_VALUE;
        if (!((c=='-'||c=='+'))) return Integer.MIN_VALUE;
        if (!((Character.isDigit(s.charAt(idx+1))))) return Integer.MIN_VALUE;
        if (!((Character.isDigit(s.charAt(idx+2))))) return Integer.MIN_VALUE;
        if (!((Character.isDigit(s.charAt(ssl-2))))) return Integer.MIN_VALUE;
        if (!((Character.isDigit(s.charAt(ssl-1))))) return Integer.MIN_VALUE;

        // The minute digits are read from the end, so both forms share this sum. The digits count
        // tens of hours, hours, tens of minutes and minutes.
        int offset =
                Character.digit(s.charAt(idx+1),10)*36000000
                +Character.digit(s.charAt(idx+2),10)*3600000
                +Character.digit(s.charAt(ssl-2),10)*600000
                +Character.digit(s.charAt(ssl-1),10)*60000;
        return (c=='-')?-offset:offset;
    }

    /**
     * @return The offset of the time-zone in milliseconds. This uses a static map,
     * and new entries must be entered into the program, if they should occur.
     * @throws DecodeException If the name is not recognized
     */
    public static int zoneOffsetOf(String zoneName) throws DecodeException {
        // The name is tried first as a bare ±hhmm or ±hh:mm offset, then as a registered zone
        // name.
        int offset = parseZoneSuffixAt(zoneName, 0);
        if (offset != Integer.MIN_VALUE) return offset;
        Integer knownOffset = (Integer) ZONE_OFFSETS.get(zoneName);
        if (knownOffset != null) return knownOffset.intValue();

        // Try to parse something like GMT-08:00
        if ((zoneName.length()>=5)&&(zoneName.startsWith("UTC")||zoneName.startsWith("GMT"))&&((zoneName.charAt(3)=='-')||(zoneName.charAt(3)=='+'))) {
            try {
                int index = 0, hour = 0, min = 0;
                // With a colon, hours and minutes sit on either side of it, so "GMT-8:30" gives
                // -30600000.
                if ((index = zoneName.indexOf(':'))>0) {
                    hour = Integer.parseInt(zoneName.substring(4,index));
                    min = Integer.parseInt(zoneName.substring(index+1));
                }
                else {
                    // An eight-character name such as "GMT-0800" is retried on its "-0800" part. A
                    // DecodeException from that call is caught below, so it ends in the same
                    // error.
                    if (zoneName.length() == 8)
                        return zoneOffsetOf(zoneName.substring(3));
                    // Hours only: "UTC+5" gives 18000000. The sign at index 3 is applied on the
                    // next lines.
                    hour = Integer.parseInt(zoneName.substring(4));
                }
                int minuteOffset = hour*3600000+min*60000;
                return zoneName.charAt(3)=='-'?-minuteOffset:minuteOffset;
            }

            // Not a numeric offset; report the name as unrecognized below.
            catch (DecodeException e) {}
            catch (NumberFormatException e) {}
        }
        throw new DecodeException("Unrecognized date component "+zoneName);
    }


    /**
     * Every field is checked before the instant is computed. An absent hour, minute or second (0
     * or below) is written back to the parser as 0.
     */
    OffsetDateTime(DateParser parser, int defaultOffset) throws DecodeException {
        if (parser.year<=0)
            throw new DecodeException("No year in date '"+parser.text+"'");
        year = parser.year;

        if (parser.month<=0)
            throw new DecodeException("No month in date '"+parser.text+"'");
        if (parser.month>12)
            throw new DecodeException(parser.month+" should be a month in '"+parser.text+"'");
        monthOfYear = (byte)parser.month;

        if (parser.day<=0)
            throw new DecodeException("No date in date '"+parser.text+"'");
        // The month lengths come from the leap-year table, so February allows 29 here. The next
        // check rejects February 29 in common years.
        if (parser.day>(DAYS_BEFORE_MONTH[monthOfYear+1] - DAYS_BEFORE_MONTH[monthOfYear]))
            throw new DecodeException(MONTH_NAMES[(int)monthOfYear]+" does not have "+parser.day+" days");
        if ((monthOfYear == 2)&&(parser.day == 29)&&(((year&3)!=0)||((year%100==0)&&(year%400!=0))))
            throw new DecodeException(MONTH_NAMES[(int)monthOfYear]+" "+year+" does not have "+parser.day+" days");
        dayOfMonth = (byte)parser.day;

        // Count the days since 0001-01-01 in 400, 100 and 4 year cycles.
        int totalDays = ((DAYS_BEFORE_MONTH[parser.month] + (dayOfMonth - 1)));
        // t1e counts whole 400-year cycles before this year, and t0e is the year within its cycle,
        // 1..400.
        int t1e = (year-1)/400;
        totalDays += t1e*146097;

        int t0e = year-t1e*400;
        // The leap-year table counts February 29, so months after February lose that day in common
        // years.
        if ((((t0e&3)!=0)||(t0e==100)||(t0e==200)||(t0e==300)) && (parser.month> 2)) totalDays-=1;
        // Whole centuries of 36524 days, then four-year groups of 1461 days, then single years of
        // 365. Worked example, 1970-01-01: 584388 + 109572 + 24837 + 365 = 719162, so
        // epochDayCount is 0.
        int fourCs = (t0e-1)/100;
        totalDays += fourCs*36524;
        t0e -= fourCs*100;
        int fours = (t0e-1)/4;
        totalDays += fours*1461;
        t0e -= fours*4;
        totalDays += (t0e-1)*365;
        int epochDayCount = totalDays-719162; // days from 0001-01-01 to 1970-01-01

        // We include the day-of-week to allow for mapping out errors.
        epochDay = epochDayCount;
        // Uses the same numbering as DAY_NAMES, with Thursday as 0. The error message can call
        // format here because year, month, day and epochDay are already assigned.
        if ((parser.weekday>=0)&&(((epochDayCount-parser.weekday)%7)!=0))
            throw new DecodeException("'"+parser.text+"' is a bad date: "+format("yyyy-MM-dd 'is a' EEEE"));

        long datePartDay = 86400000L*epochDayCount;
        int datePartHour = 0;
        if (parser.hour>0) {
            // Hour 24 is accepted only as exactly 24:00:00.000. It adds a full day to the instant,
            // while hourOfDay stays 24.
            if ((parser.hour>=24)&&((parser.hour!=24)||(parser.minute>0)||(parser.second>0)||(parser.fraction>0)))
            throw new DecodeException(parser.hour+" cannot be hours in '"+parser.text+"'");
            datePartHour += parser.hour*3600000;
        }
        else parser.hour = 0;
        hourOfDay = (byte)parser.hour;

        if (parser.minute>0) {
            if (parser.minute>=60)
                throw new DecodeException(parser.minute+" cannot be minutes in '"+parser.text+"'");
            datePartHour += parser.minute*60000;
        }
        else parser.minute = 0;
        minuteOfHour = (byte)parser.minute;

        if (parser.second>0) {
            if (parser.second>=60)
                throw new DecodeException(parser.second+" cannot be seconds in '"+parser.text+"'");
            datePartHour += parser.second*1000;
        }
        else parser.second = 0;
        secondOfMinute = (byte)parser.second;

        // A negative fraction means the text had none. The date is then flagged not valid and the
        // milliseconds are 0.
        if (parser.fraction<0) {
            valid = false;
            parser.fraction = 0;
        }
        else {
            if (parser.fraction>=1000)
                throw new DecodeException(parser.fraction+" cannot be ms in '"+parser.text+"'");
            valid = true;
            datePartHour += parser.fraction;
        }
        millisOfSecond = (short)parser.fraction;

        if (parser.zoneName==null) {
            offsetMillis = defaultOffset;
        }
        else {
            offsetMillis = parser.zoneOffset;
        }
        // Local milliseconds minus the offset. For example, 01:00 on 1970-01-01 at +01:00 gives
        // instant 0.
        instantMillis = datePartDay + datePartHour - offsetMillis;
    }


    //----------------------- Some static constants ---------------------------------------

    private static final long MAX = 9130600743261175807L;
    /**
     * Instants outside MIN..MAX take the infinity branch of the epoch constructor.
     */
    private static final long MIN = -9130600743261175808L;
    /**
     * Start-of-month day counts for a leap year, indexed by month. Entry 13 closes December, so
     * entries m and m+1 give month m's length. Entry 0 is not used for lookup.
     */
    private static final int[] DAYS_BEFORE_MONTH = new int[]{-1, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366};

    /**
     * Entry 0 only fills the slot, so month numbers index names directly.
     */
    public static final String[] MONTH_NAMES = {"M00", "January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

    /**
     * Starts at Thursday because epoch day 0 is a Thursday; 'E' indexes this array with epochDay
     * mod 7.
     */
    public static final String[] DAY_NAMES = {"Thursday","Friday", "Saturday", "Sunday", "Monday", "Tuesday", "Wednesday"};

    /**
     * Holds name-to-offset entries used for parsing and offset-to-name entries used for 'zzz'
     * output.
     */
    public static final HashMap ZONE_OFFSETS = new HashMap(25);
    static {
        // Only whole-hour offsets are registered. Several names share an offset, such as EST and
        // CDT at -5.
        registerZone(0, "UTC");
        registerZone(0, "GMT");
        registerZone(1, "CET");
        registerZone(2, "CEST");
        registerZone(-4, "AST");
        registerZone(-3, "ADT");
        registerZone(-5, "EST");
        registerZone(-4, "EDT");
        registerZone(-6, "CST");
        registerZone(-5, "CDT");
        registerZone(-7, "MST");
        registerZone(-6, "MDT");
        registerZone(-8, "PST");
        registerZone(-7, "PDT");
        registerZone(-10, "HST");
    }

    /** Returns the time-zone offset at the end of the text, or Integer.MIN_VALUE if there is none. */
    static int zoneSuffixOffset(String text) {
        // Package-level access to the suffix parser. It returns Integer.MIN_VALUE when no ±hhmm or
        // ±hh:mm suffix is found.
        return parseZoneSuffix(text);
    }


}
