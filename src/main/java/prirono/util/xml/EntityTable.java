/*
 * Builds, when the class loads, two lookup tables for the five predefined XML entities: one from
 * entity name to character and one from character back to name. XmlParser copies the
 * name-to-character table into its entity table before each document is parsed.
 */
package prirono.util.xml;

import prirono.collections.util.MapCollection;
import prirono.collections.util.ParallelArrayMap;
import prirono.util.StringUtil;

/** The predefined XML entities. */
public final class EntityTable {
    /** Predefined entities, name -> char. */
    public static final MapCollection entityNameMap;
    /** Predefined entities, char -> name. */
    public static final MapCollection entityCharMap;
    static {
        ParallelArrayMap map1 = new ParallelArrayMap();
        ParallelArrayMap map2 = new ParallelArrayMap();

        // Each item's first char is the character and the rest is its name, so "&amp" yields '&'
        // and "amp".
        for (String entity : StringUtil.split(
          "<lt,>gt,&amp,'apos,\"quot", ',', false)) {
            Character ch = entity.charAt(0);
            String name = entity.substring(1).intern();
            map1.put(name, ch);
            map2.put(ch, name);
        }
        entityNameMap = map1;
        entityCharMap = map2;
    }

}
// prirono/util/xml/EntityTable.java endmodule
