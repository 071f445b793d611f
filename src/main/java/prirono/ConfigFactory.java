package prirono;

import prirono.collections.util.CircularList;
import prirono.collections.util.HashMap;
import prirono.platform2.Platform;
import prirono.util.AttributeParser;
import prirono.util.TextReason;
import prirono.util.xml.XmlNode;

/**
 * Builds settings from XML and keeps the most recent result as the process-wide default.
 */
public final class ConfigFactory {

    private static AbstractSettings cached;

    /**
     * Sets up a configuration by reading the given XmlNode. Note that this function saves the result in a static reference.
     *
     * @param xml The xml to parse
     * @param name The name of the group
     * @param urls The distribution urls
     * @param users The allowed users.
     * @return An prirono config.
     */
    public static AbstractSettings createFromXml(final XmlNode xml, final String name, final String urls, final String users) {
        final ContextAuditor cache = new ContextAuditor();
        // The proxy platform is passed only when the UseProxy attribute is true.
        final ClientSession session = new ClientSession(null, name, users, xml, urls, false, cache,
                NoopComponent.DEFAULT, prirono.platform.PlatformInfo.createHandler(), prirono.platform.PlatformInfo.createStream(xml, 0),
                AttributeParser.getBoolean(xml, "UseProxy", false) ? Platform.getInstance() : null,
                Platform.getInstance(), null, null);
        session.start();

        // Each call replaces the cached default, including calls made from getDefault.
        ConfigFactory.cached = session;
        return session;
    }

    /**
     * Gets the default configuration.
     *
     * @return The cached configuration, or one made from an empty configuration.
     */
    public static AbstractSettings getDefault() {
        // Not synchronized, so two threads may both build and cache a default.
        if (ConfigFactory.cached != null) {
            return ConfigFactory.cached;
        }

        final HashMap props = new HashMap();
        // The fallback configuration sets srcaddr to the broadcast address and nothing else.
        props.put("srcaddr", "255.255.255.255");

        final XmlNode fake = new XmlNode("e", props, new CircularList(), new TextReason("empty configuration"));

        return ConfigFactory.createFromXml(fake, null, null, null);
    }
}
