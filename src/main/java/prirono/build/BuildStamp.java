/*
 * Records which build produced the code, either from the BuildFlags constants or from a map of
 * saved values, and writes it out as an XML node. Both constructors fill the same eight final
 * fields, and toXml emits only the fields that are set.
 */
package prirono.build;

import prirono.collections.util.HashMap;
import prirono.collections.util.MapCollection;
import prirono.util.ByteUtils;
import prirono.util.xml.XmlNode;

public final class BuildStamp {

    public static final String NODE_NAME = "octoBuildStamp";

    public final long when;

    public final String branch;

    public final String who;

    public final String jarname;

    public final String recipe;

    public final String version;

    public final String vWindowsDll;

    public final String vUnixDll;

    /**
     * Prints the running build's stamp as XML text.
     */
    public static void main(String[] args) {
        System.out.println(new BuildStamp());
    }

    public BuildStamp() {
        when = BuildFlags.WHEN;

        branch = BuildFlags.BRANCH;

        who = BuildFlags.WHO;

        jarname = BuildFlags.JARNAME;

        recipe = BuildFlags.RECIPE;

        version = BuildFlags.VERSION;

        vWindowsDll = BuildFlags.VWINDOWSDLL;

        vUnixDll = BuildFlags.VUNIXDLL;
    }

    /**
     * WHEN is kept only when its value is a Long; a missing key or a value of any other type
     * leaves when at 0.
     */
    public BuildStamp(MapCollection data) {
        Object obj = data.get("WHEN");
        when = obj instanceof Long ? ((Long) obj).longValue() : 0;

        branch = lookup(data, "BRANCH");
        who = lookup(data, "WHO");
        jarname = lookup(data, "JARNAME");
        recipe = lookup(data, "RECIPE");
        version = lookup(data, "VERSION");

        vWindowsDll = lookup(data, "VWINDOWSDLL");
        vUnixDll = lookup(data, "VUNIXDLL");
    }

    /**
     * Tries the upper-case key, then its lower-case form, so "VERSION" also matches "version"; a
     * non-null value becomes text via toString, and a miss on both gives null.
     */
    private static String lookup(MapCollection data, String key) {
        Object obj = data.get(key);

        if (obj == null) {
            obj = data.get(key.toLowerCase());
        }

        if (obj == null) {
            return null;
        }

        return obj.toString();
    }

    /**
     * Zero and null fields get no entry, so a stamp read from an empty map yields a node with no
     * values.
     */
    public XmlNode toXml() {
        HashMap map = new HashMap();
        if (when != 0) map.put("WHEN", ByteUtils.formatTime(when));
        if (branch != null) map.put("BRANCH", branch);
        if (who != null) map.put("WHO", who);
        if (jarname != null) map.put("JARNAME", jarname);
        if (recipe != null) map.put("RECIPE", recipe);
        if (version != null) map.put("VERSION", version);

        if (vWindowsDll != null) map.put("VWINDOWSDLL", vWindowsDll);
        if (vUnixDll != null) map.put("VUNIXDLL", vUnixDll);

        return new XmlNode(NODE_NAME, map);
    }

    @Override
    public String toString() {
        return toXml().toString();
    }

}
