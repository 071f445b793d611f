package prirono;

import prirono.collections.util.HashMap;
import prirono.collections.util.IIterator;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * The texts of one language, read from a translations archive. The archive holds one XML file per
 * language, named after the language (such as "en.xml"); each child element of its root is a
 * text whose key is its "key" attribute, or else its element name.
 */
public final class LanguageManager {

    private final ZipFileLoader archive;
    private HashMap texts = new HashMap();
    private String language;

    public LanguageManager(ZipFileLoader archive) {
        this.archive = archive;
    }

    /**
     * Loads the texts of the language; a language without a file leaves no texts.
     */
    public void setLanguage(String language) {
        final HashMap loaded = new HashMap();
        final XmlNode root = this.archive.parseXmlEntry(language + ".xml");
        if (root == null) {
            Log.log("No translations for language " + language, 10, "probmres");
        } else {
            for (IIterator i = root.getChildList().iterator(); i.hasNext();) {
                final Object child = i.next();
                if (!(child instanceof XmlNode)) {
                    continue;
                }
                final XmlNode entry = (XmlNode) child;
                final String key = entry.resolveEntityOrDefault("key", entry.getName3());
                // The text is the entry's character data, its one text child.
                loaded.put(key, entry.childCount() == 0 ? "" : ((XmlNodeBase) entry.getChildList().getFirst()).getText());
            }
        }
        this.texts = loaded;
        this.language = language;
    }

    /**
     * @return the text for the key in the current language, or null
     */
    public Object get(String key) {
        return this.texts.get(key);
    }

    @Override
    public String toString() {
        return "translations (" + this.language + ")";
    }
}
