package prirono;

import prirono.collections.util.CircularArrayList;
import prirono.collections.util.IIterator;
import prirono.util.ContextException;
import prirono.util.xml.XmlNodeBase;

/**
 * The proxies found for one protocol, each with the ways of connecting through it that work.
 */
public final class ProxyList implements AddressSource {
    private final ProxyRule[] rules;
    private final XmlNodeBase info;

    /** An empty list. */
    public ProxyList() {
        rules = new ProxyRule[0];
        info = null;
    }

    /**
     * Reads the list from its element: one child per proxy, each with its ipp and trueValues. A
     * null element gives an empty list.
     */
    public ProxyList(XmlNodeBase list) throws ContextException {
        if (list == null) {
            rules = new ProxyRule[0];
            info = null;
            return;
        }
        info = list.findChild("info", null);
        final CircularArrayList found = new CircularArrayList();
        for (IIterator it = list.childIterator(); it.hasNext();) {
            final XmlNodeBase child = (XmlNodeBase) it.next();
            if (child != info) found.add(new ProtocolFlags(child, true));
        }
        rules = new ProxyRule[found.size()];
        found.keys(rules);
    }

    public ProxyRule[] getServers() {
        return rules;
    }

    /**
     * The info element of the list, or null.
     */
    public XmlNodeBase getConfig() {
        return info;
    }

    @Override
    public String toString() {
        return "proxy list of " + rules.length;
    }
}
