package prirono.util;

import prirono.AccessList;
import prirono.Address;
import prirono.ByteSize;
import prirono.HostPort;
import prirono.HostPort2;
import prirono.Log;
import prirono.OctoURL;
import prirono.SubnetAccessList;
import prirono.collections.util.HashMap;
import prirono.collections.util.PropertyMap;
import prirono.util.xml.XmlNodeBase;
import prirono.util.xml.XmlResolver;

/*
 * Static helpers for parsing attribute and property values. Most of them
 * return a default value if the value is not found; some throw a
 * ContextException on bad input, others log the error and use the default.
 */
public final class AttributeParser {

    /**
     * Reports an error at some param name to the log
     * @param resolver source resolver
     * @param attr attribute name to report error at
     * @param e error to report
     */
    private static void reportError(XmlResolver resolver,String attr,Throwable e) {

        // Find attribute description:
        Described desc = resolver.getNode(attr);
        // The node name is added only when the resolver knows the attribute; log level 138,
        // category ParseMisc.
        Log.log((desc == null ? "attribute " : desc.getName() + " at attribute ") + attr + ": " +
            e.getClass().getName() + "@ " +
            e.getMessage(), null, 138, "ParseMisc");
    }

    /**
     * Returns the attribute value, throwing a ContextException with a
     * description if it is missing.
     */
    public static String requireAttribute(XmlResolver resolver,String attr) throws ContextException {

        String ans = resolver.resolveEntity(attr);
        if (ans == null) {
            throw new ContextException(resolver,attr,"Missing '" + attr + "' attribute");
        }
        return ans;
    }

    /**
     * Returns a string mapping in props otherwise default value.
     * @param props the set of properties to find the key in
     * @param key the key to find in the properties
     * @param defValue value to return if cannot find properties or key
     */
    public static String getString(final PropertyMap props,String key,String defValue) {

        if (props == null) return defValue;
        String ss = (String)props.get(key);
        if (ss == null) return defValue;
        return ss;
    }

    /**
     * Returns the resolved attribute otherwise default value.
     * @param resolver the resolver to look the key up in
     * @param key the key to find
     * @param defValue value to return if there is no resolver or key
     */
    public static String getAttribute(XmlResolver resolver,String key,String defValue) {

        if (resolver == null) return defValue;
        return resolver.resolveEntityOrDefault(key,defValue);
    }

    /** The attribute of the node, or defValue if the node is null or lacks it. */
    public static String getString(XmlNodeBase node,String key,String defValue) {
        return getAttribute(node, key, defValue);
    }

    /** Same as {@link #getAttribute(XmlResolver, String, String)}. */
    public static String getString(XmlResolver resolver,String key,String defValue) {
        return getAttribute(resolver, key, defValue);
    }

    /**
     * Parses s as a boolean value and returns true or false.
     *
     * @param s "true" or "false"
     * @return boolean value of the string value passed.
     * @throws ContextException if the value of the string is not recognized
     */
    public static boolean parseBoolean(String s) throws ContextException {

        // Only the exact lower-case strings match; "True" or " true" throw.
        if (s == null) throw new ContextException("Boolean value must be 'true' or 'false', not null");
        else if (s.equals("true")) return true;
        else if (s.equals("false")) return false;
        throw new ContextException("Boolean value must be 'true' or 'false', not the string '" + s + "'");
    }

    /** Returns a boolean mapping of string args */
    public static boolean toBoolean(String s,boolean def) {
        if (s == null) return def;
        if (s.equals("true")) return true;
        else if (s.equals("false")) return false;
        // Unrecognised text falls back to def silently, unlike parseBoolean.
        return def;
    }

    /** Returns a boolean mapping of string args */
    public static boolean getBoolean(final PropertyMap props,String key,boolean def) {

        if (props == null) return def;
        String ss = (String)props.get(key);
        return toBoolean(ss,def);
    }

    /**
     * @param resolver entity resolver used to resolve this value
     * @param key entity name
     * @param def default value to return if the entity is missing or can not be parsed using parseBoolean
     * @return the parsed value, or def
     */
    public static boolean getBooleanAttribute(XmlResolver resolver,String key, boolean def) {
        
        if (resolver == null) return def;

        String val = resolver.resolveEntityOrDefault(key,null);
        if (val==null) return def;

        try {
            return parseBoolean(val);
        }
        catch (ContextException ex) {
            // Report the error to the log, and use the default value:
            reportError(resolver,key,ex);
            return def;
        }
    }

    /**
     * Parses an entity as a boolean, returning def if it is missing and
     * throwing a parse error if it is malformed. See
     * {@link AttributeParser#parseBoolean(String)}
     */
    public static boolean parseBooleanAttribute(XmlResolver resolver,String key, boolean def) throws ContextException {
        // Unlike getBooleanAttribute, a null resolver is not checked here, and a bad value throws
        // rather than being logged.
        String val = resolver.resolveEntityOrDefault(key,null);
        if (val==null) return def;
        try {
            return parseBoolean(val);
        }
        catch (ContextException ex) {
            // Rethrow the error with a bit more specific context than the
            // parseBoolean method is able to do:
            throw ex.withContext(resolver.getNode(key));
        }
    }

    public static int parseInt(String val) throws ContextException {

        try {
            return TimeQuantityParser.parseInt(val);
        }
        catch (ContextException ex) {
            // The message is rebuilt to name the offending value, which also drops any context
            // carried by ex.
            throw new ContextException("Bad integer '" + val + "': " + ex.getMessage());
        }
    }

    /** Parses an integer, returning def if it is null or malformed */
    public static int toInt(String s,int def) {

        if (s == null) return def;
        try {
            return parseInt(s);
        }
        catch (ContextException badVal) {
            return def;
        }
    }

    public static int requireInt(XmlResolver resolver,String key) throws ContextException {

        // A missing entity is passed on as null, so the error comes from the integer parser.
        String val = resolver.resolveEntity(key);
        try {
            return parseInt(val);
        }
        catch (ContextException ex) {
            throw ex.withContext(resolver.getNode(key));
        }
    }

    /**
     * @param props the set of properties to find the key in
     * @param key the key to find
     * @param def default value to return if the key is missing or can not be parsed
     * @return the number value or the parsed string value
     */
    public static int getInt(final PropertyMap props,String key,int def) {
        if (props == null) return def;

        Object sval = props.get(key);
        if (sval == null) return def;

        // Map values may already be numbers; intValue() truncates a wider number without an error.
        if (sval instanceof Number) {
        	return ((Number)sval).intValue();
        }
        else {
            // Any other non-Number value throws ClassCastException here.
            return toInt((String)sval,def);
        }
    }

    public static int getIntAttribute(XmlResolver resolver,String key,int def) {
    
        if (resolver == null) return def;
        
        String val = resolver.resolveEntityOrDefault(key,null);
        if (val==null) return def;

        try {
            return parseInt(val);
        }
        catch (ContextException ex) {
            // Log the error and use the default value:
            reportError(resolver,key,ex);
            return def;
        }
    }

    public static int parseIntAttribute(XmlResolver resolver,String key,int def) throws ContextException {

        // Only a missing entity gives def; a present but malformed value throws.
        if (!resolver.isKnownEntity(key)) return def;
        return requireInt(resolver,key);
    }

    /**
     * The attribute as a decimal number times scale, e.g. "1.5" with scale 1000 gives 1500;
     * digits past what the scale can hold are dropped.
     */
    public static long parseScaled(int scale, XmlResolver resolver, String key) throws ContextException {
        String val = resolver.resolveEntity(key);
        try {
            String s = val.trim();
            boolean negative = s.startsWith("-");
            if (negative) s = s.substring(1);
            int dot = s.indexOf('.');
            String whole = (dot < 0) ? s : s.substring(0, dot);
            long result = (whole.length() == 0 ? 0 : Long.parseLong(whole)) * scale;
            if (dot >= 0) {
                long unit = scale;
                for (int i = dot + 1; i < s.length(); i++) {
                    int digit = Character.digit(s.charAt(i), 10);
                    if (digit < 0) throw new NumberFormatException(val);
                    unit /= 10;
                    result += digit * unit;
                }
            }
            return negative ? -result : result;
        }
        catch (NumberFormatException ex) {
            throw new ContextException("Bad number '" + val + "'").withContext(resolver.getNode(key));
        }
    }

    public static long parseLong(String val) throws ContextException {

        try {
            // The "0Z" or "0z" prefix selects base-32 for the rest of the string.
            if (val.startsWith("0Z") || val.startsWith("0z")) {
                return Base32.parseBase32Long(val.substring(2));
            }
            return TimeQuantityParser.parseLong(val);
        }
        catch (ContextException ex) {
            throw new ContextException("Bad long '" + val + "': " + ex.getMessage());
        }
    }

    /** Parses a long, returning def if it is null or malformed */
    public static long toLong(String s,long def) {

        if (s == null) return def;
        try {
            return parseLong(s);
        }
        catch (ContextException badVal) {
            return def;
        }
    }

    /**
     * @param resolver entity resolver used to resolve this value
     * @param key entity name
     * @param def default value to return if the entity is missing or can not be parsed
     * @return the parsed value, or def
     */
    public static long getLongAttribute(XmlResolver resolver,String key,long def) {
    
        if (resolver == null) return def;
        
        String val = resolver.resolveEntityOrDefault(key,null);
        if (val==null) return def;

        return toLong(val,def);
    }

    /** Get a long from a map, as a number or a parsable string */
    public static long getLong(final PropertyMap props, String key, long def) {
        if (props == null) return def;

        Object sval = props.get(key);
        if (sval == null) return def;

        if (sval instanceof Number) {
        	return ((Number)sval).longValue();
        }
        else {
            return toLong((String)sval,def);
        }
    }

    public static long getLongAttributeLogged(XmlResolver resolver,String key,long def) {
    
        if (resolver == null) return def;
        
        String val = resolver.resolveEntityOrDefault(key,null);
        if (val==null) return def;

        try {
            return parseLong(val);
        }
        catch (ContextException ex) {
            // Log the error and use the default value:
            reportError(resolver,key,ex);
            return def;
        }
    }

    /**
     * @param s string as unsigned 10-based long
     * @return long value of string
     * @throws ContextException
     */
    public static long parseUnsignedLong(String s) throws ContextException {
        // Length checks reject empty input and anything above 2^64-1. Equal-length strings are
        // compared by character order, which matches numeric order only for all-digit strings.
        if (s.length() == 0    ||
            s.length() > ULONG_LEN  ||
            (s.length() == ULONG_LEN && s.compareTo(ULONGSTR) > 0)) {
            throw new ContextException("Not an unsigned long: " + s);
        }
        char ch = s.charAt(0);
        long ret = 0;
        int idx = 0;
        //first digit
        if (Character.isDigit(ch)) {
            // Character.isDigit also accepts non-ASCII digits, and ch - '0' is then not their
            // value.
            ret = ch - '0';
        }
        else {
            throw new ContextException("Not an unsigned long: " + s);
        }
        idx++;

        
        for (;idx < s.length(); idx++) {
            ch = s.charAt(idx);
            if (Character.isDigit(ch)) {
                // Values above Long.MAX_VALUE wrap into negatives, so "18446744073709551615"
                // returns -1, the same 64 bits unsigned.
                ret *= 10;
                ret += ch - '0';
            }
            else {
                throw new ContextException("Not an unsigned long: " + s);
            }
        }
        return ret;
    }
    
    private static final String ULONGSTR = "18446744073709551615";
    private static final int ULONG_LEN = ULONGSTR.length();

    public static byte[] requireBase64(XmlResolver resolver,String key) throws ContextException {

        String val = resolver.resolveEntity(key);
        try {
            return BaseCodec.decodeBase64(val);
        }
        catch (ContextException ex) {
            throw ex.withContext(resolver.getNode(key));
        }
    }

    /**
     * @param addr address string in the format specified by Address
     * @return integer representation of the argument address string
     * @throws ContextException
     */
    public static int addressToInt(String addr) throws ContextException {
        return new Address(addr).getHash();
    }

    public static Address requireAddress(XmlResolver resolver,String key) throws ContextException {
        try {
            return new Address(resolver.resolveEntity(key));
        }
        catch (ContextException ex) {
            // Context is added only if the exception does not already carry a node.
            throw ex.withContextIfAbsent(resolver.getNode(key));
        }
    }

    /** This routine will return def if the entity is missing */
    public static Address getAddress(XmlResolver resolver,String key,Address def)
                    throws ContextException
    {
        // A missing entity gives def, but a present malformed one throws.
        String val = resolver.resolveEntityOrDefault(key,null);
        if (val==null) return def;

        try {
            return new Address(val);
        }
        catch (ContextException ex) {
            throw ex.withContextIfAbsent(resolver.getNode(key));
        }
    }


    /**
     * May throw runtime exceptions instead of ContextException
     * @param c IP/Port specification in format <address>:<port>
     * @return an octoipp
     * @throws ContextException
     */
    private static HostPort2 parseHostPort(String c) throws ContextException {
        HostPort hns = new HostPort(c);
        // The host part is parsed again as an Address, so a host name that Address does not accept
        // fails.
        return new HostPort2(new Address(hns.getHost()),hns.getPort());
    }
    
    /**
     * @param c IP/Port specification in format <address>:<port>
     * @return an octoipp, or def if c is null or can not be parsed
     */
    public static HostPort2 toHostPort(String c,HostPort2 def) {
        if (c == null) return def;
        try {
            return parseHostPort(c);
        }
        catch (Exception badVal) {
            return def;
        }
    }

    /**
     * @param resolver entity resolver used to resolve this value
     * @param key entity name
     * @return a octoipp, never returns null
      */
    public static HostPort2 requireHostPort(XmlResolver resolver,String key) throws ContextException {
        String val = resolver.resolveEntity(key);
        if (val == null) {
            throw new ContextException(resolver,key,"Value is null for an octoipp");
        }

        try {
            return parseHostPort(val);
        }
        catch (ContextException ex) {
            throw ex.withContext(resolver.getNode(key));
        }
    }

    
    public static ByteSize toByteSize(String key,ByteSize def) {
        if (key == null) return def;
        try {
            return new ByteSize(key);
        }
        catch (ContextException badSize) {
            return def;
        }
    }

    /**
     * Handles a time given as a plain number of units of elapsed milliseconds.
     * @param resolver assumed to contain the entity
     * @param elapsed milliseconds per unit of the plain number
     * @param attr the attribute name
     * @param checkVal the attribute value
     * @return the time in milliseconds, or 0 if checkVal is not a plain number
     */
    private static int legacyTime(XmlResolver resolver,int elapsed,String attr, String checkVal) {

        // If this is a plain number, then a text format was not used
        // and we should convert from elapsed time ranges to milliseconds:

        int pos;
        int val = 0;

        for (pos = 0; pos < checkVal.length(); pos++) {
            char ch = checkVal.charAt(pos);
            // A leading '-' negates the unit rather than being read as a digit.
            if (pos == 0 && ch == '-') {
                elapsed = -elapsed;
            }
            else if (Character.isDigit(ch)) {
                // Digits build the count in an int with no overflow check.
                val = val * 10 + Character.digit(ch,10);
            }
            else {
                // Any non-digit means the value is not in the plain-number format; 0 tells the
                // caller to try the text format.
                return 0;
            }
        }

        // We have a number, which is good, now compute the value:
        val = elapsed * val;

        // And issue a warning, indicating how the value should have been specified:
        Described node = resolver.getNode(attr);
        // Logs a warning that gives the equivalent text-format value.
        Log.log(node.getName() + " '" + checkVal + "' should now be '" +
            TimeFormat.formatDetailed(val) + "'", 12, "ParseMisc");
        return val;
    }

    /**
     * Parses a time length string. This is typically "5m" to specify 5 minutes etc.
     * @param elapsed milliseconds per unit if the value is a plain number
     * @param resolver assumed to contain the entity to parse
     * @param attr assumed to be the attribute name to parse for
     * @return 5 minutes would make this method return the value 300000
     * @throws ContextException if unable to parse entity
     */
    public static long requireTime(int elapsed,XmlResolver resolver,String attr)
                    throws ContextException {
        String checkVal = resolver.resolveEntity(attr);

        // Compute and return time, if it was a number (legacy XML format):
        int result = legacyTime(resolver,elapsed,attr,checkVal);
        // A plain-number value that works out to 0, such as "0", falls through to the text parser.
        if (result != 0) return result;

        // If we can parse the string, then return it:
        try {
            // Text form, for example "5m" gives 300000 milliseconds.
            return TimeQuantityParser.parseDuration(checkVal);
        }
        catch (ContextException ex) {
            throw new ContextException(resolver,attr,"Invalid time format: " + ex.getMessage());
        }
    }
    
    /**
     * Creates an access list from configuration.
     * @param resolver
     * @param entityname
     * @return the access list
     * @throws ContextException
     */
    public static AccessList requireAccessList(XmlResolver resolver,String entityname)
        throws ContextException
    {
        String str = resolver.resolveEntity(entityname);

        try {
            return SubnetAccessList.parse(str);
        } catch(ContextException ex) {
            throw ex.withContext(resolver.getNode(entityname));
        }
    }

    /**
     * tries to split the String s by splitChar into key and value pairs and
     * return the key/value Map to pairs. If a key appears twice the last one
     * wins, everything before is lost.
     * @param s string to split into pairs
     * @param splitChar character to split s by
     * @param trim spaces from both sides of keys and values
     * @return a map of keys and values
     */
    public static HashMap splitPairs(String s,char splitChar,boolean trim) {
        HashMap out = new HashMap();

        // A null input gives an empty map, not null.
        if (s == null) return out;

        try {
            ListValueParser parser = new ListValueParser(new KeyValueParser(),splitChar);
            // Each element is assumed to be a key and value String pair.
            Object[] values = (Object[])parser.parse(s);
            for (int i=0; i<values.length; i++) {
                String[] pair = (String[])values[i];
                if (trim) out.put(pair[0].toString().trim(),pair[1].toString().trim());
                else out.put(pair[0].toString(),pair[1].toString());
            }
        }
        catch (ContextException badFormat) {
            // On a format error the error is logged, and any pairs already stored are still
            // returned.
            Log.log(badFormat,"When parsing",138,"ParseMisc");
        }

        return out;
    }

    /**
     * tries to split the String s by splitChar into key and value pairs and
     * return the key/value Map to pairs. If a key appears twice the last one
     * wins, everything before is lost. Keys and values are trimmed.
     * @param s string to split into pairs
     * @param splitChar character to split s by
     * @return a map of keys and values
     */
    public static HashMap splitTrimmedPairs(String s,char splitChar) {
        return splitPairs(s,splitChar,true);
    }

    /** Parses an integer, returning def if it is null or malformed; the same as toInt */
    public static int parseInt(String s,int def) {
        return toInt(s,def);
    }

    /**
     * @param s a port number, 0 to 65535
     * @return the port
     * @throws ContextException if s is no integer or out of range
     */
    public static int parsePort(String s) throws ContextException {
        int port = parseInt(s == null ? null : s.trim());
        if (port < 0 || port > 65535) {
            throw new ContextException("Bad port '" + s + "': not in 0..65535");
        }
        return port;
    }

    /**
     * A length such as a content length: an unsigned decimal that fits in a long.
     * @throws ContextException if s is no such number
     */
    public static long parseLength(String s) throws ContextException {
        if (s == null) throw new ContextException("Null is not a length");
        long value = parseUnsignedLong(s.trim());
        // parseUnsignedLong gives values above Long.MAX_VALUE as negatives.
        if (value < 0) throw new ContextException("Length too large: " + s);
        return value;
    }

    /**
     * An id sent as an unsigned decimal; see parseUnsignedLong.
     */
    public static long parseId(String s) throws ContextException {
        if (s == null) throw new ContextException("Null is not an id");
        return parseUnsignedLong(s);
    }

    /**
     * def if the attribute is missing; a present but malformed value throws. The same as
     * parseIntAttribute.
     */
    public static int optionalInt(XmlResolver resolver,String key,int def) throws ContextException {
        return parseIntAttribute(resolver,key,def);
    }

    /**
     * def if the attribute is missing; a malformed value is logged and gives def. The same as
     * getIntAttribute.
     */
    public static int getNumber(XmlResolver resolver,String key,int def) {
        return getIntAttribute(resolver,key,def);
    }

    /**
     * The base64 bytes of the attribute; the same as requireBase64.
     */
    public static byte[] getBytes(XmlResolver resolver,String key) throws ContextException {
        return requireBase64(resolver,key);
    }

    /**
     * @return the packed IPv4 address of the text; the same as addressToInt
     */
    public static int parseIpAddress(String addr) throws ContextException {
        return addressToInt(addr);
    }

    /**
     * @param s a url
     * @return the parsed url, or def if s is null or can not be parsed
     */
    public static OctoURL parseUrl(String s,OctoURL def) {
        if (s == null) return def;
        try {
            return new OctoURL(s.trim());
        }
        catch (ContextException badUrl) {
            return def;
        }
    }
}
