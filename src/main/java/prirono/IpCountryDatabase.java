/*
 * Keeps in-memory tables from IPv4 address ranges to country codes, plus static tables linking
 * codes to regions and to country names. Two range tables are loaded, each from a file with a
 * classpath resource as fallback, and the second has its gaps filled with the catch-all code "-".
 * Loading runs on a background thread that refreshIfStale starts once lastUpdate is more than
 * fifteen minutes old, and fileLock stops a second thread from starting. The package-private
 * accessors expose the lock, timestamps and setters for the loaded state.
 */
package prirono;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import prirono.collections.util.HashMap;
import prirono.collections.util.InsertionOrderSet;
import prirono.util.BufferedInput;
import prirono.util.ByteArray;
import prirono.util.FileIO;
import prirono.util.ListenerList;
import prirono.util.MathUtil;
import prirono.util.StringUtil;
import prirono.util.SyncBoolean;

/** Database of IP address ranges vs country mappings
 */
public final class IpCountryDatabase
{
    /**
     * Set through setLoaded; isLoaded reports it without waiting for a running load.
     */
    private static  boolean loaded              = false;
    /**
     * Claimed by refreshIfStale with getAndSetValue(true): only a caller that finds it false
     * starts an update thread, and nothing in this class clears it again.
     */
    private static  final SyncBoolean fileLock  = new SyncBoolean(false);
    private static  final SyncBoolean cvsLock   = new SyncBoolean(false);
    /**
     * Long.MIN_VALUE makes the first staleness check pass; adding 900000 to it does not overflow.
     */
    private static long lastUpdate              =
                                        Long.MIN_VALUE;
    /**
     * Stays -1 until loadDatabases records f.lastModified().
     */
    private static  long fileTimestamp          = -1;
    private static  long cvsTimestamp           = -1;
    /**
     * Country code to region name, e.g. "AQ" to "ANTARCTICA"; filled only by addRegionCodes.
     */
    private static final HashMap countryToRegion=
                                        new HashMap(257);
    /**
     * Holds each region name with its set of codes and each code with a one-element set of itself,
     * so looking up either a region or a single code yields a set of codes.
     */
    private static final HashMap regionToCountries
                                                =
                                        new HashMap(257);
    /**
     * Table from the first source pair in loadDatabases; stored without gap filling.
     */
    private static    IpRangeTable fileDatabase =
                                        null;
    /**
     * Once assigned by loadDatabases it has passed through fillRangeGaps, so it covers every IPv4
     * address.
     */
    private static    IpRangeTable cvsDatabase  =
                                        null;
    /**
     * Code to country name; parseDatabase keeps the first name it reads for a code.
     */
    private static  final HashMap countryNames  =
                                        new HashMap(257);
    private static  String              version = null;
    /**
     * Run on a new LogBase thread by refreshIfStale.
     */
    private static final ThrowingAction updateTask
                                                =
                                            new IpCountryUpdater();

    public static final ListenerList logger = new ListenerList();

    static // Assign country code classes
    {
        addRegionCodes("EUROPE AL AD AI AM AT AW AX AZ BY BE BA BG " +
                "BV CH CS CY CZ DE DK EE ES FI FO FR GB " +
                "GE GF GI GG GL GR GS HR HU IM IO IS IE " +
                "IT JE LV LI LT LU ME MD MT MK MC MQ MS " +
                "NC NL NO PF PL PT RE RO RS SM SK SI SE " +
                "TC TF UA UK VA YT");
        addRegionCodes("ASIA AF BH BD BT KH CN IN ID IQ IL IR JP JO KR " +
                "KP KZ KW KG LB MY MV MN NP OM PK PH QA RU SA SG LK " +
                "TJ TH TR TM AE UZ YE VN BN MM SY LA TL MO");
        addRegionCodes("OCEANIA AU FJ KI MH FM NF NR NZ PN PW " +
                "PG WS SB TO TV VU WF TW HK GU CK HM TK NU");
        addRegionCodes("NAMERICA AG BS BB BZ CA CR CU DO DM SV GD " +
                "GT HT HN JM MX NI PA LC VC TT US BM PR VI " +
                "AN GP KY KN MP UM AS VG");
        addRegionCodes("SAMERICA " +
                "AR BO BR CL CO EC GY PY PE SR UY VE FK");
        addRegionCodes("AFRICA DZ AO BJ BW BI BF CD CM CV " +
                "CF CI TD LY KM CG DJ EG GQ ER ET GA GM " +
                "GH GN GW KE LS LR MG MW ML MR MU MA MZ " +
                "NA NE NG RW ST SN SC SL SO ZA SD SZ TG " +
                "TN UG ZM ZW TZ");
        addRegionCodes("ANTARCTICA AQ");
        // Registers "-" as its own region holding only "-", the code fillRangeGaps gives to
        // uncovered ranges.
        addRegionCodes("- -");
    }


    /**
     * The first space-separated token is the region and the rest are its codes; e.g. "ANTARCTICA
     * AQ" maps AQ to ANTARCTICA, AQ to {AQ} and ANTARCTICA to {AQ}.
     */
    private static void addRegionCodes
        (String s)
    {
        String[]              a           = StringUtil.split(s,' ',false);
        String                region      = a[0];
        InsertionOrderSet     countries   = new InsertionOrderSet(a.length);
        for (int k = 1; k < a.length; k++)
        {
            String code = a[k];
            countries.add(code);
            countryToRegion.put(code,region);

            InsertionOrderSet
                one
                    =
                new
                    InsertionOrderSet
                        (1);
            one.add  (code);
            regionToCountries.put(code,one);
        }
        // Put after the loop so the region key ends up with the full set even when the region name
        // is also one of its codes, as in "- -".
        regionToCountries.put(region, countries);
    }

    // Fill gaps in the database so any possible IPv4 is covered
    private static IpRangeTable fillRangeGaps
        (IpRangeTable a)
    {
        if (a == null || a.size() == 0)
        {
            IpRangeTable u = new  IpRangeTable(1);
            // Empty database, therefore use default for all addresses
            u.add(0,-1,"-");
            return u;
        }
        // Expects ranges in ascending order without overlap; a gap before each range gets "-" and
        // the range is then copied. E.g. [10,20] and [30,40] become [0,9 "-"], [10,20], [21,29
        // "-"], [30,40], [41,-1 "-"].
        IpRangeTable n = new IpRangeTable(a.size()*2);
        int last = 0;
        for (int k = 0; k <  a.size(); k++)
        {
            if (MathUtil.isLessUnsigned(last, a.getStart(k)))
                n.add(last, a.getStart(k) - 1, "-");
            n.addEntry(a,k);
            last = a.getEnd(k) + 1;
        }
        // last wraps to 0 when the final range ends at -1, the top address, and then no tail gap
        // is left.
        if (last != 0)
            n.add(last,-1,"-");

        return n;
    }

    // Load country network translation matrix, and country abbreberations
    private static final IpRangeTable parseDatabase
        (InputStream a)
        throws
            NumberFormatException,
            IOException
    {
        BufferedInput $;
        $ =
            new
                BufferedInput(
                a,
                1048576);
        // Initial capacity guesses one entry per 32 available bytes.
        IpRangeTable o =  new IpRangeTable($.available()/32);
        ByteArray line = new ByteArray(256);
        boolean wasError = false;
        for (int lineNo = 1; ! $.isEnded(); lineNo++)
        {
            line.clear();
            $.readUntil(line,'\n');
            // An empty read at end of input ends the loop rather than failing as a short line.
            if (line.size() == 0  && $.isEnded())
            break;
            String[] s = StringUtil.split(line.toDefaultString(), ',', true);
            // A line without at least four fields aborts the whole parse with an IOException, so
            // no partial table is returned.
            if (s.length < 4)
            {
                String msg = new StringBuilder("Parsing failed as there are to few fields at line ").append(lineNo).append(": ")
                        .append(line.toAsciiString())
                        .toString();
                Log.log(msg, 10, "IPCountry");
                throw
                    new
                        IOException
                            (new StringBuilder("Could not parse line ").append(lineNo).append(":").append(line.toAsciiString()).toString());
            }
            // Bounds are parsed as longs so unsigned values above Integer.MAX_VALUE fit; the int
            // cast keeps the low 32 bits, e.g. 4294967295 becomes -1. A non-numeric bound throws
            // NumberFormatException to the caller.
            long from   = Long.parseLong(StringUtil.unquote(s[0]));
            long to     = Long.parseLong(StringUtil.unquote(s[1]));
            String code = StringUtil.unquote(s[2]);
            o.add((int)from,(int)to,code);
            String country = null;
            // Codes the static block did not list get a one-element set, so they can still be
            // looked up like a one-code region.
            if (!regionToCountries.containsKey(code))
            {
                InsertionOrderSet   set
                    = new InsertionOrderSet(1);
                set.add(code);
                regionToCountries.put(code, set);
            }
                if
                (
                    ! countryNames.containsKey // Skip if country code
                          (code)                    // already set
                )
                {
                    // A quoted country name may contain commas and so span several fields
                    int f = 3;
                    country = StringUtil.unquote(s[f++]);
                    while (country.length() != 0 &&
                           country.charAt(0) == '"' &&
                            f < s.length)
                    {
                        country = StringUtil.unquote
                                      (new StringBuilder(country).append(",").append(s[f++]).toString());
                    }
                    // Fields ran out while the name still starts with a quote: the first and last
                    // characters are dropped, the name is kept, and only the closing log message
                    // changes.
                    if (country.length() != 0 && country.charAt(0) == '"')
                    {
                        wasError = true;
                        country = country.substring(1, country.length() - 1);
                        Log.log(new StringBuilder("Country name is missing end qouted at line ").append(lineNo).append(": '").append(country).append("'").toString(), 10, "IPCountry");
                    }
                    if (country.length() != 0)
                    {
                        countryNames.put(code, country.trim().intern());
                    }
                }
            }
            // Sorted and compacted before return; wasError only changes the log level and text,
            // and the table is returned either way.
            o.sort();
            o.compact();
            if (wasError)
                Log.log(new StringBuilder("Country database loaded with parse errors. No. entries = ").append(o.size()).toString(), 5, "IPCountry");

            else
                Log.log("Country database loaded with no. entries = "+o.size(), 20, "IPCountry");

            return o;
        }

     /**
      * Tries file f first; if f is null or cannot be read or parsed, it falls back to the system
      * classpath resource cvsPath. Returns null when both fail; each opened stream is closed in a
      * finally block.
      */
     private static final IpRangeTable loadDatabase
     (File f,
     String cvsPath)
        {
            if (f != null)
            {
                FileInputStream i = null;
                try
                {
                    i        = new FileInputStream(f);
                    return parseDatabase(i);
                }
                catch (NumberFormatException e) {
                    Log.log(e, (new StringBuilder("The file database is corrupt:").append(f).toString()), 12, "IPCountry");
                }
                catch (IOException e) {
                    Log.log(e, (new StringBuilder("The file database could not be read:").append(f).toString()), 12, "IPCountry");
                }
                finally { FileIO.closeStream(i);}
            }
            // Reached both when f is null and when reading it failed.
            Log.log (
                new StringBuilder("No ").append(f).append(" file loaded. Using cvs database at ").append(cvsPath).toString(),
                12,
                "IPCountry");

        InputStream i = null;
        try
        {
            i = ClassLoader.getSystemResourceAsStream(cvsPath);
            if (i != null)
                return parseDatabase(i);

            Log.log (new StringBuilder("cvs country database file is missing at ").append(cvsPath).toString(), 15, "IPCountry");
        }
        catch (NumberFormatException  e) {
            Log.log (new StringBuilder("The cvs database is corrupt at ").append(cvsPath).toString(), 12, "IPCountry");
        }
        catch (IOException e) {
         Log.log (new StringBuilder("The cvs database could not be read at ").append(cvsPath).toString(), 12, "IPCountry");
        }
        finally { FileIO.closeStream(i);}
        return null;
    }

    // Chooses which database to use
    private static void loadDatabases
        (
            File   f,
            String cvsF7,
            File   g,
            String cvsOpen)
    {
        IpRangeTable fileDb
            = loadDatabase
                (f,cvsF7);

        // If the first pair yields nothing, nothing changes: the second pair is not loaded, and
        // both tables and both timestamps keep their old values.
        if (fileDb == null)
            return;
        // Taken from f whenever f is given, even if the rows came from the resource fallback.
        if (f != null)
            fileTimestamp   = f.lastModified();
        fileDatabase    = fileDb;

        IpRangeTable cvsDb = loadDatabase(g, cvsOpen);
        if (cvsDb != null  && g != null)
            cvsTimestamp = g.lastModified();
        // Assigned even when cvsDb is null, in which case the table becomes one catch-all "-"
        // range.
        cvsDatabase  = fillRangeGaps(cvsDb);
    }


    /**
     * Returns at once while lastUpdate is within 900000 ms (15 minutes). It does not move
     * lastUpdate itself, so until setLastUpdate is called, repeated calls are held back only by
     * fileLock.
     */
    public static final void refreshIfStale()
    {
        long now = System.currentTimeMillis();
        if (now <= lastUpdate + 15*60*1000)
            return;
        if (! fileLock.getAndSetValue(true)) // already updating ?
        {
            new LogBase("IPCountryUpdater", 1, updateTask).start();
        }
    }

    /**
     * May start a refresh but does not wait for it, so an early call can return false while a load
     * is in progress.
     */
    public static boolean isLoaded()
    {
        refreshIfStale();
        return loaded;
    }

    static String getVersion()
    {
        return version;
    }

    static long getFileTimestamp() {return fileTimestamp;}

    static long getCvsTimestamp() {return cvsTimestamp;}

    static IpRangeTable getFileDatabase() {return fileDatabase;}

    /**
     * Follows loadDatabases: a failed first pair leaves every stored table unchanged.
     */
    static void setDatabases(java.io.File f,String g,java.io.File a,String q)
    {
        IpCountryDatabase.loadDatabases(f,g,a,q);
    }

    static void setLastUpdate(long a){ IpCountryDatabase.lastUpdate=a;}

    static SyncBoolean getCvsLock() {return     cvsLock;}

    static void setLoaded(boolean a){ IpCountryDatabase.loaded =a;}

    static SyncBoolean getFileLock() {return    fileLock;}

}
